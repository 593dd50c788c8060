package com.Renrivo.android.chayns.calls.action.general;

/** The image upload's options, which the screen that starts the picker hands to the result (BaseFragmentActivity). */
public class UploadImageCall {
    public static class Options {
    }
}
