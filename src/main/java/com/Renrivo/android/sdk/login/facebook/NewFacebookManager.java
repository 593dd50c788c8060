package com.Renrivo.android.sdk.login.facebook;

/** The app's Facebook login state holder; the initializer hands it out once the Facebook SDK is set up. */
public final class NewFacebookManager {
    private static final NewFacebookManager INSTANCE = new NewFacebookManager();

    private NewFacebookManager() {
    }

    public static NewFacebookManager getINSTANCE() {
        return INSTANCE;
    }
}
