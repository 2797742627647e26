// Stand-in for Play services' GoogleSignInAccount: a plain stand-in (local replacement) for the
// local account of this machine (the user running it, "<user.name>@localhost"), which counts as
// signed in and holds every scope.
//   l(): the account's e-mail
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    /** The account of the user running this machine. */
    static GoogleSignInAccount local() {
        Set<Scope> scopes = new LinkedHashSet<>();
        scopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));
        scopes.add(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        return new GoogleSignInAccount(System.getProperty("user.name", "user") + "@localhost", scopes);
    }

    public String l() {
        return email;
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    public Account getAccount() {
        return new Account(email, "local");
    }
}
