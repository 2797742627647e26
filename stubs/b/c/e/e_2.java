// Stand-in for the JSON reader as the setup code names it (`b.c.e.e_2`): a local replacement that
// hands on to Gson; i(json, type) is Gson's fromJson.
package b.c.e;

import com.google.gson.Gson;

public class e_2 {
    private final Gson gson = new Gson();

    public <T> T i(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
