// Stand-in for the Facebook SDK's LoginManager. No Facebook app or web log-in exists here: the log-in
// screen belongs to the service, and the phone stand-in answers it as a person picking an account.
//
// The contract (every extra is a String):
// - logInWithReadPermissions(activity, permissions) calls activity.startActivityForResult(intent, 64206), 64206 being the
//   request code the callback manager expects. The intent has the action
//   "com.facebook.login.LOGIN" and the extra "permissions" (the read permissions asked for, joined
//   with commas).
// - The answer is RESULT_OK with an Intent whose extras are the account: "id" (the user id,
//   required); optional "name", "email", "gender", "link", "picture" (the profile picture url),
//   "token" (the access token; a random one when absent), "permissions" (the granted ones, joined
//   with commas; all asked ones when absent), "friends" (friend user ids joined with commas; none
//   when absent) and "expires" (expiry in epoch ms; 60 days on when absent).
//   Or RESULT_CANCELED (data ignored) when the person backs out.
// - The callback manager's onActivityResult(requestCode, resultCode, data) then sets the current access token and
//   calls onSuccess, or calls onCancel. RESULT_OK without an "id" calls onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LoginManager {

    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static LoginManager instance;

    private Collection<String> requestedPermissions = Collections.emptyList();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return finishLogin(resultCode, data, callback);
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("permissions", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean finishLogin(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("id") == null) {
            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
            return true;
        }
        JSONObject person = new JSONObject();
        try {
            for (String key : new String[]{"id", "name", "email", "gender", "link", "picture"}) {
                person.putOpt(key, data.getStringExtra(key));
            }
            String friends = data.getStringExtra("friends");
            if (friends != null) {
                person.put("friends", new JSONArray(split(friends)));
            }
        } catch (JSONException exception) {
            callback.onError(new FacebookException(exception.toString()));
            return true;
        }
        String token = data.getStringExtra("token");
        String granted = data.getStringExtra("permissions");
        String expires = data.getStringExtra("expires");
        AccessToken accessToken = new AccessToken(
                token != null ? token : UUID.randomUUID().toString().replace("-", ""),
                granted != null ? split(granted) : requestedPermissions,
                expires != null ? Long.parseLong(expires) : System.currentTimeMillis() + TOKEN_LIFETIME,
                person);
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }

    private static List<String> split(String joined) {
        List<String> items = new ArrayList<>();
        for (String item : joined.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
