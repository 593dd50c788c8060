package com.Renrivo.android.slitte.events;

/** The back button was pressed while a web dialog is open: the dialog closes instead of the screen. */
public class OnBackPressedEvent {
}
