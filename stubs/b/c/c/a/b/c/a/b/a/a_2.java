// Stand-in for the Google API client's account credential as the backup code names it
// (`b.c.c.a.b.c.a.b.a.a_2`): a plain stand-in (local replacement). d(context, scopes) makes it,
// c(account) picks the signed-in account. It hands the app's Context on to the local Drive
// replacement (b.c.c.b.a.a_2), which keeps its folder under the app's files dir.
package b.c.c.a.b.c.a.b.a;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class a_2 {
    private final Context context;
    private final List<String> scopes;
    private Account account;

    private a_2(Context context, Collection<String> scopes) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.scopes = new ArrayList<>(scopes);
    }

    public static a_2 d(Context context, Collection<String> scopes) {
        return new a_2(context, scopes);
    }

    public a_2 c(Account account) {
        this.account = account;
        return this;
    }

    /** The app's context (for the local Drive replacement). */
    public Context context() {
        return context;
    }
}
