// Stand-in for the Facebook SDK's AccessToken. Besides the token, its permissions and expiry it carries
// the signed-in person (JSON: id, name, email, gender, link, picture url, friends as an array of ids),
// which the GraphRequest stand-in answers from. The current token is stored per install, as the SDK does.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static final String PREFERENCES = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String CACHED_TOKEN = "com.facebook.AccessTokenManager.CachedAccessToken";

    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;
    private final long expires;
    /** The signed-in person the token belongs to. */
    public final JSONObject person;

    public AccessToken(String token, Collection<String> permissions, long expires, JSONObject person) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        this.expires = expires;
        this.person = person;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        SharedPreferences.Editor editor = FacebookSdk.context
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        if (accessToken == null) {
            editor.remove(CACHED_TOKEN);
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("token", accessToken.token);
                json.put("permissions", new JSONArray(accessToken.permissions));
                json.put("expires", accessToken.expires);
                json.put("person", accessToken.person);
                editor.putString(CACHED_TOKEN, json.toString());
            } catch (JSONException e) {
                throw new FacebookException(e.toString());
            }
        }
        editor.apply();
    }

    static synchronized void load() {
        current = null;
        String cached = FacebookSdk.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(CACHED_TOKEN, null);
        if (cached == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(cached);
            JSONArray array = json.getJSONArray("permissions");
            Set<String> permissions = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                permissions.add(array.getString(i));
            }
            current = new AccessToken(json.getString("token"), permissions, json.getLong("expires"),
                    json.getJSONObject("person"));
        } catch (JSONException e) {
            // an unreadable cache counts as no token
        }
    }

    /** The token string. */
    public String getToken() {
        return token;
    }

    /** The granted permissions. */
    public Set<String> getPermissions() {
        return permissions;
    }

    /** Whether the token has expired. */
    public boolean isExpired() {
        return System.currentTimeMillis() >= expires;
    }
}
