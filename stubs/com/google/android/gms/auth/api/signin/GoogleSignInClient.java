// Stand-in for Play services' GoogleSignInClient: a plain stand-in (local replacement). The local
// account of this machine is always signed in: the sign-in intent carries nothing to ask, and the
// silent sign-in completes at once with the local account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forResult(GoogleSignInAccount.local());
    }
}
