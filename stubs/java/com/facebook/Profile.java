/*
 * Stand-in for the Facebook SDK's Profile: the sign-in service is not rebuilt here. No profile is
 * loaded unless a test's own call sets one; setting it tells every tracking ProfileTracker.
 */
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile actual;

    private final String id;
    private final Uri fotoUri;

    public Profile(String id, Uri fotoUri) {
        this.id = id;
        this.fotoUri = fotoUri;
    }

    public static Profile getCurrentProfile() {
        return actual;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile anterior = actual;
        actual = profile;
        ProfileTracker.notificar(anterior, profile);
    }

    public String getId() {
        return id;
    }

    /** The picture address the profile was made with, whatever the size asked for. */
    public Uri getProfilePictureUri(int width, int height) {
        return fotoUri;
    }
}
