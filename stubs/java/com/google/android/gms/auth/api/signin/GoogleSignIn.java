// Stand-in for Google sign-in's GoogleSignIn. No Play services exist here: the
// sign-in screen belongs to the service, and the phone stand-in answers it as a person picking an
// account.
//
// The contract:
// - The client's sign-in intent (getSignInIntent()) has the action "com.google.android.gms.auth.GOOGLE_SIGN_IN";
//   the app starts it for result with its own request code.
// - The answer is RESULT_OK with an Intent whose String extras are the account: "id" (required),
//   "displayName", "email" and "photoUrl" (optional). Or RESULT_CANCELED with no Intent when the
//   person backs out.
// - getSignedInAccountFromIntent(data) then gives a complete task whose result is that account; with no Intent, or no "id" in
//   it, the task fails with the ApiException (status 12501, sign-in cancelled).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) {
            return new Task<>(null, new ApiException(SIGN_IN_CANCELLED, "sign in cancelled"));
        }
        String photoUrl = data.getStringExtra("photoUrl");
        return new Task<>(new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("displayName"), data.getStringExtra("email"),
                photoUrl == null ? null : Uri.parse(photoUrl)), null);
    }
}
