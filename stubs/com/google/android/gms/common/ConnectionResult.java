// Stand-in for Play services' ConnectionResult: a plain stand-in (local replacement) with the one
// code the app reads.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
