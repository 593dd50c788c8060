package com.Renrivo.android.slitte.events;

/** The person logged out (LoginManager.logout). */
public class OnLoggedOutEvent {
}
