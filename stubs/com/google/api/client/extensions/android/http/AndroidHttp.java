// Stand-in for google-http-client-android's AndroidHttp (left out of the build): the Drive server
// cannot be reached from here, so newCompatibleTransport() gives the local Drive server
// (DriveServerTransport) in place of a network transport. The Drive client on top of it, with its
// uploader, downloader, JSON parsing and account credential, is the real one.
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public class AndroidHttp {
    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new DriveServerTransport();
    }
}
