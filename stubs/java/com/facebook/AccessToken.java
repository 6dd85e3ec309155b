/*
 * Stand-in for the Facebook SDK's AccessToken: the sign-in service is not rebuilt here. The app is
 * signed out unless a test's own call sets the current token.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken actual;

    public static AccessToken getCurrentAccessToken() {
        return actual;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        actual = accessToken;
    }
}
