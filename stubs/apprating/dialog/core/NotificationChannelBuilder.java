// Stand-in for the rating prompt library's NotificationChannelBuilder (its showIfNeeded asks for
// a rating when due): a plain stand-in (local replacement) that never asks.
package apprating.dialog.core;

import android.app.Activity;

public final class NotificationChannelBuilder {
    private NotificationChannelBuilder() {
    }

    public static void showIfNeeded(Activity activity) {
    }
}
