// Stand-in for Play services' GoogleAuthUtil (play-services-auth-base, left out of the build: it asks
// Play services for tokens, which cannot run here): a plain stand-in (local replacement) that gives
// the signed-in local account a local token for any scope, as the Drive client's account credential
// asks; the local Drive server only checks that a request carries one.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return "local-token-" + accountName;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
