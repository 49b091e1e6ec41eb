// Stand-in for the Facebook SDK's GraphRequest (and its Callback b_2). No Graph service exists here:
// a request is answered from the person its access token carries: GET "me" (the asked fields), GET
// "me/friends" (the friend ids) and DELETE "me/permissions" (success). It runs on a worker thread and
// calls back on the main looper, as executeAsync does.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class q {

    public interface b_2 {
        void onCompleted(t response);
    }

    private final a_2 accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private u httpMethod;
    private final b_2 callback;

    public q(a_2 accessToken, String graphPath, Bundle parameters, u httpMethod, b_2 callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? u.GET : httpMethod;
        this.callback = callback;
    }

    public static q a(a_2 accessToken, String graphPath, b_2 callback) {
        return new q(accessToken, graphPath, null, null, callback);
    }

    public void a(u httpMethod) {
        this.httpMethod = httpMethod == null ? u.GET : httpMethod;
    }

    public void j() {
        new Thread() {
            @Override
            public void run() {
                final t response = execute();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCompleted(response);
                        }
                    }
                });
            }
        }.start();
    }

    private t execute() {
        if (accessToken == null || accessToken.l()) {
            return new t(null, new j("An active access token must be used to query information about the current user."));
        }
        JSONObject person = accessToken.person;
        try {
            if (httpMethod == u.GET && "me".equals(graphPath)) {
                String fields = parameters == null ? null : parameters.getString("fields");
                JSONObject me = new JSONObject();
                for (String field : (fields == null ? "id,name" : fields).split(",")) {
                    field = field.trim();
                    if (field.equals("permissions")) {
                        JSONArray data = new JSONArray();
                        for (String permission : accessToken.f()) {
                            data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                        }
                        me.put(field, new JSONObject().put("data", data));
                    } else if (field.equals("picture")) {
                        if (person.has("picture")) {
                            me.put(field, new JSONObject().put("data",
                                    new JSONObject().put("url", person.getString("picture"))));
                        }
                    } else {
                        me.putOpt(field, person.opt(field));
                    }
                }
                return new t(me.toString(), null);
            }
            if (httpMethod == u.GET && "me/friends".equals(graphPath)) {
                JSONArray friends = person.optJSONArray("friends");
                JSONArray data = new JSONArray();
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    data.put(new JSONObject().put("id", friends.getString(i)));
                }
                return new t(new JSONObject().put("data", data).toString(), null);
            }
            if (httpMethod == u.DELETE && "me/permissions".equals(graphPath)) {
                return new t(new JSONObject().put("success", true).toString(), null);
            }
        } catch (JSONException e) {
            return new t(null, new j(e.toString()));
        }
        return new t(null, new j("Unsupported request: " + httpMethod + " " + graphPath));
    }
}
