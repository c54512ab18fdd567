/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (play-services-auth is not
 * rebuilt; basement 8.4.0 lacks this class). Only the two members that google-api-client-android's
 * GoogleAccountCredential calls: the token is the name of the account it was asked for, and there is no
 * token cache to invalidate.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        return accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
