// Stand-in for Play services' GoogleSignInClient: a plain stand-in (local replacement). The local
// account of this machine is always signed in: the sign-in intent carries nothing to ask, and the
// silent sign-in p() completes at once with the local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import b.c.b.a.e.g;
import b.c.b.a.e.j;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Silent sign-in. */
    public g<GoogleSignInAccount> p() {
        return j.forResult(GoogleSignInAccount.local());
    }
}
