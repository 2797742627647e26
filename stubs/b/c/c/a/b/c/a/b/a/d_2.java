// Stand-in for the Google API client's "the user must grant access" exception as the backup code
// names it (`b.c.c.a.b.c.a.b.a.d_2`): a plain stand-in (local replacement); c() is the intent that
// lets the user grant it. The local Drive replacement needs no grant and never throws it.
package b.c.c.a.b.c.a.b.a;

import android.content.Intent;

import java.io.IOException;

public class d_2 extends IOException {
    private final Intent intent;

    public d_2(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent c() {
        return intent;
    }
}
