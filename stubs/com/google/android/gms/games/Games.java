// Stand-in for Google Play services' Games (not served here): just the members this game calls.
// Unlocked achievements are kept for the device's player in the client context's SharedPreferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public final class Games
{
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    private static final String PLAYER_DATA = "com.google.android.gms.games.PlayerData";
    private static final String KEY_UNLOCKED = "unlocked_achievements";

    private Games()
    {
    }

    public static final class Achievements
    {
        /** The achievements screen; its extra "achievements" lists the unlocked ids, sorted. */
        public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";
        public static final String EXTRA_ACHIEVEMENTS = "achievements";

        private Achievements()
        {
        }

        /**
         * The unlock is stored only in this device's preferences and committed at once. Play Games
         * records unlocks for the signed-in player on its servers.
         */
        public static void unlock(GoogleApiClient client, String id)
        {
            SharedPreferences data = playerData(client);
            Set<String> unlocked = new TreeSet<String>(data.getStringSet(KEY_UNLOCKED, Collections.<String>emptySet()));
            unlocked.add(id);
            data.edit().putStringSet(KEY_UNLOCKED, unlocked).commit();
        }

        public static Intent getAchievementsIntent(GoogleApiClient client)
        {
            Set<String> unlocked = new TreeSet<String>(playerData(client).getStringSet(KEY_UNLOCKED, Collections.<String>emptySet()));
            return new Intent(ACTION_VIEW_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_ACHIEVEMENTS, new ArrayList<String>(unlocked));
        }
    }

    /** Ends the player's Games session on this client. */
    public static void signOut(GoogleApiClient client)
    {
        checkConnected(client);
        client.disconnect();
    }

    private static SharedPreferences playerData(GoogleApiClient client)
    {
        checkConnected(client);
        return client.getContext().getSharedPreferences(PLAYER_DATA, Context.MODE_PRIVATE);
    }

    private static void checkConnected(GoogleApiClient client)
    {
        if ( !client.hasConnectedApi(API) )
        {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
