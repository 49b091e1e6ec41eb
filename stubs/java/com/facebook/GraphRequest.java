// Stand-in for the Facebook SDK's GraphRequest (and its Callback). No Graph service exists here:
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

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, null, callback);
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
    }

    /**
     * This returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask. Each
     * call here starts a thread of its own.
     */
    public void executeAsync() {
        new Thread() {
            @Override
            public void run() {
                final GraphResponse response = execute();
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

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, new FacebookException("An active access token must be used to query information about the current user."));
        }
        JSONObject person = accessToken.person;
        try {
            if (httpMethod == HttpMethod.GET && "me".equals(graphPath)) {
                String fields = parameters == null ? null : parameters.getString("fields");
                JSONObject me = new JSONObject();
                for (String field : (fields == null ? "id,name" : fields).split(",")) {
                    field = field.trim();
                    if (field.equals("permissions")) {
                        JSONArray data = new JSONArray();
                        for (String permission : accessToken.getPermissions()) {
                            data.put(new JSONObject().put("permission", permission).put("status", "granted"));
                        }
                        me.put(field, new JSONObject().put("data", data));
                    } else if (field.equals("picture")) {
                        if (person.has("picture")) {
                            // Only the url is given under data. The Graph API's picture object
                            // also carries fields such as is_silhouette.
                            me.put(field, new JSONObject().put("data",
                                    new JSONObject().put("url", person.getString("picture"))));
                        }
                    } else {
                        me.putOpt(field, person.opt(field));
                    }
                }
                return new GraphResponse(me.toString(), null);
            }
            if (httpMethod == HttpMethod.GET && "me/friends".equals(graphPath)) {
                JSONArray friends = person.optJSONArray("friends");
                JSONArray data = new JSONArray();
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    // Each friend gets only an id here, where the Graph API also returns each
                    // friend's name.
                    data.put(new JSONObject().put("id", friends.getString(i)));
                }
                return new GraphResponse(new JSONObject().put("data", data).toString(), null);
            }
            if (httpMethod == HttpMethod.DELETE && "me/permissions".equals(graphPath)) {
                return new GraphResponse(new JSONObject().put("success", true).toString(), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
        // Any other path or method fails here instead of reaching the Graph API.
        return new GraphResponse(null, new FacebookException("Unsupported request: " + httpMethod + " " + graphPath));
    }
}
