// Stand-in for Play services' UserRecoverableAuthException (play-services-auth-base, left out of the
// build), which the Drive client's account credential catches: a plain stand-in (local
// replacement); getIntent() is the intent that lets the user grant access. The local token is never
// refused, so nothing throws it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
