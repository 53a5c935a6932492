package com.ralnerex.messenger;

import app.ui.ByteData;

public final class ProfilePictureThread extends Thread {
    private final ActionController owner;
    private final ByteData picture;

    ProfilePictureThread(ActionController owner, ByteData picture) {
        this.owner = owner;
        this.picture = picture;
    }

    /**
     * The upload runs on this thread, so the caller does not wait on it.
     */
    public final void run() {
        ActionController.getApp(owner).getDialog().uploadProfilePicture(picture);
    }

}
