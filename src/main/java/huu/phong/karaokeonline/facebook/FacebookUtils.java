/*
 * Wraps three Graph API calls made with the current Facebook access token: reading the user's
 * account, revoking the app's permissions, and listing friends. Each call runs asynchronously and
 * hands its result to the given listener. Where the call returns data, the result is parsed into a
 * model through Utils.getObject.
 */
package huu.phong.karaokeonline.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import huu.phong.karaokeonline.listener.FacebookAccountListener;
import huu.phong.karaokeonline.listener.FacebookFriendListener;
import huu.phong.karaokeonline.listener.FacebookRevokeListener;
import huu.phong.karaokeonline.model.FacebookAccount;
import huu.phong.karaokeonline.model.FacebookFriends;
import huu.phong.karaokeonline.tools.Utils;

/**
 * Facebook utils class
 */
public class FacebookUtils {

	/**
	 * request login user account.
	 * 
	 * @param listener {@link FacebookAccountListener}
	 */
	public static void requestAccount(final FacebookAccountListener listener) {
		Bundle bundle = new Bundle();
		// Only these fields are requested, and FacebookAccount is filled from the raw JSON they
		// come back in.
		bundle.putString("fields", "id,name,email,gender,link,permissions");
		new GraphRequest(AccessToken.getCurrentAccessToken(), "me", bundle, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				// A null listener drops the result. A missing response and a missing raw body both
				// reach the listener as null, so callers must handle a null account.
				if (listener != null) {
					if (response == null) {
						listener.onCompleted(null);
					} else if (response.getRawResponse() == null) {
						// no data
						listener.onCompleted(null);
					} else {
						// return account object
						listener.onCompleted(Utils
								.getObject(response.getRawResponse(), FacebookAccount.class));
					}
				}
			}
		}).executeAsync();
	}

	/**
	 * revoke permission to facebook account.
	 * 
	 * @param listener {@link FacebookRevokeListener}
	 */
	public static void revoke(final FacebookRevokeListener listener) {
		GraphRequest revokeRequest =
				GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "me/permissions", new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						listener.onCompleted(response);
					}
				});
		// A DELETE on me/permissions removes the app's permissions, and the response is passed to
		// the listener unparsed.
		revokeRequest.setHttpMethod(HttpMethod.DELETE);
		revokeRequest.executeAsync();
	}

	/**
	 * request friend list
	 * 
	 * @param listener {@link FacebookFriendListener}
	 */
	public static void requestFriend(final FacebookFriendListener listener) {
		Bundle bundle = new Bundle();
		// Asks for up to 5000 friends in a single page, each with only its id.
		bundle.putString("limit", "5000");
		bundle.putString("fields", "id");
		new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends", bundle, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response == null) {
					if (listener != null) {
						listener.onCompleted(null);
					}
				} else {
					if (listener != null) {
						listener.onCompleted(Utils.getObject(response.getRawResponse(),
								FacebookFriends.class));
					}
				}
			}
		}).executeAsync();
	}

}
