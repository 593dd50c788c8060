package com.Renrivo.android.slitte.network.events;

/** A picture of the user changed (posted on the app's EventBus): the profile image and/or the pseudo-QR image. */
public class OnUserImageChanged {
    public final boolean profileImage;
    public final boolean pseudoQRImage;

    public OnUserImageChanged(boolean profileImage, boolean pseudoQRImage) {
        this.profileImage = profileImage;
        this.pseudoQRImage = pseudoQRImage;
    }
}
