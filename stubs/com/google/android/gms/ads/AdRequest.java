// Stand-in for the Mobile Ads SDK's AdRequest: a plain stand-in (local replacement) that carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
