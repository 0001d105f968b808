// Stand-in for the music player library com.kunminx.player, which no registry serves: written from
// the app's calls (MyApplication, MusicListFragment, PlayableMusic), under the names they call.
package com.kunminx.player;

import android.content.Context;

public class PlayerManager {

    public interface InitCallback {
        void onResult(boolean result);
    }

    private static final PlayerManager INSTANCE = new PlayerManager();

    private Context context;

    public static PlayerManager u() {
        return INSTANCE;
    }

    /**
     * Initialises the player with the application context.
     */
    public void a(Context context, InitCallback callback) {
        this.context = context.getApplicationContext();
        if (callback != null) {
            callback.onResult(true);
        }
    }
}
