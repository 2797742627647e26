// Stand-in for Play services' GoogleAuthException (play-services-auth-base, left out of the build),
// which the Drive client's account credential catches: a plain stand-in (local replacement).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
