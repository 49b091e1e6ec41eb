/*
 * Signs the user in with Google or Facebook, stores the profile in Setting, registers the account
 * with the server on a background thread, and finishes with RESULT_OK. On the Google path,
 * loginWithGoogle starts the sign-in intent and onActivityResult, matching RC_SIGN_IN, passes the
 * task to handleSignInResult. On the Facebook path, the LoginManager callback registered in
 * onCreate fires from results forwarded to mCallbackManager. onSuccess then asks FacebookUtils for
 * the profile, passing this activity as the FacebookAccountListener whose onCompleted receives it.
 * Both paths mark the user logged in and call createAccount. A banned account or any failure there
 * triggers logout, which clears the stored account.
 */
package huu.phong.karaokeonline.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.facebook.FacebookUtils;
import huu.phong.karaokeonline.listener.FacebookAccountListener;
import huu.phong.karaokeonline.model.Account;
import huu.phong.karaokeonline.model.FacebookAccount;
import huu.phong.karaokeonline.tools.Utils;

import java.util.Arrays;

public class LoginActivity extends BaseActivity implements FacebookCallback<LoginResult>, OnCompleteListener<Void>,
        FacebookAccountListener {

    /**
     * Request code that tells the Google sign-in result apart; every result is still forwarded to
     * the Facebook CallbackManager first.
     */
    private static final int RC_SIGN_IN = 1;
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Facebook permission names requested together by loginWithFacebook.
     */
    public static final String USER_LINK = "user_link";
    public static final String USER_FRIENDS = "user_friends";
    public static final String USER_GENDER = "user_gender";
    public static final String PUBLIC_PROFILE = "public_profile";
    public static final String EMAIL = "email";

    private CallbackManager mCallbackManager;

    private View container;

    /**
     * Progress view shown while createAccount talks to the server and hidden on each exit path.
     */
    private View accountCreating;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar(findViewById(R.id.toolbar));

        container = findViewById(android.R.id.content);
        accountCreating = findViewById(R.id.accountCreating);

        mCallbackManager = CallbackManager.Factory.create();
        // Routes Facebook login outcomes to onSuccess, onCancel and onError, but only if
        // onActivityResult forwards results to mCallbackManager.
        LoginManager.getInstance().registerCallback(mCallbackManager, this);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, gso);
    }

    public void loginWithGoogle(View view) {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Without this forwarding the Facebook SDK never delivers its login callbacks.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RC_SIGN_IN) {
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(intent);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(com.google.android.gms.tasks.Task<GoogleSignInAccount> completeTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, which sends
            // control to the catch below.
            GoogleSignInAccount account = completeTask.getResult(com.google.android.gms.common.api.ApiException.class);

            // A Google account supplies no gender or profile link, so both are stored as null. The
            // photo URL may be absent, in which case the avatar is stored as null.
            setting.setAccount(account.getId(), account.getDisplayName(), account.getEmail(), null, account.getPhotoUrl() == null
                    ? null : account.getPhotoUrl().toString(), null);

            // The second argument is false here and true on the Facebook path; createAccount and
            // logout branch on setting.isFacebook().
            setting.setLoggedInfo(true, false);

            createAccount();
        } catch (com.google.android.gms.common.api.ApiException exception) {
            System.out.println("google sign in failed");

            Snackbar.make(container, R.string.login_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    public void loginWithFacebook(View view) {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(PUBLIC_PROFILE, EMAIL, USER_FRIENDS, USER_GENDER, USER_LINK));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        FacebookUtils.requestAccount(this);
    }

    @Override
    public void onCancel() {
        Snackbar.make(container, R.string.cancel_login, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onError(FacebookException error) {
        System.out.println("error during login with facebook");

        if (error instanceof FacebookAuthorizationException) {
            // An authorization error with a token present clears that token and restarts the
            // Facebook login. With no token, nothing is shown to the user.
            if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();

                loginWithFacebook(null);
            }
        }
        else {
            Snackbar.make(container, R.string.login_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCompleted(FacebookAccount account) {
        if (account == null) {
            Snackbar.make(container, R.string.no_login_info, Snackbar.LENGTH_LONG).show();
        } else {
            // The avatar URL is built from the Facebook id at 400 by 400 pixels rather than taken
            // from the profile.
            Uri avatarUri = ImageRequest.getProfilePictureUri(account.id, 400, 400);

            setting.setAccount(account.id, account.name, account.email, account.gender,
                    avatarUri == null ? null : avatarUri.toString(),
                    account.link);

            setting.setLoggedInfo(true, true);

            createAccount();
        }
    }

    /**
     * Runs the network call on a new thread because it blocks. Text fields go through
     * Utils.getEncode, and the Facebook access token is sent only when the login came from
     * Facebook; otherwise an empty string is sent. UI changes from the thread go through
     * runOnUiThread.
     */
    private void createAccount() {
        accountCreating.setVisibility(View.VISIBLE);

        new Thread(){
            @Override
            public void run() {
                try {
                    String json = KaraokeOnlineAPI.getInstance().createAccount(setting.getAccountId(),
                            Utils.getEncode(setting.getAccountName()), Utils.getEncode(setting.getAccountEmail()),
                            Utils.getEncode(setting.getAccountAvatar()), Utils.getEncode(setting.getAccountGender()), setting.isFacebook(),
                            setting.isFacebook() ? com.facebook.AccessToken.getCurrentAccessToken().getToken() : "",
                            Utils.getEncode(setting.getInstanceId()), Utils.getEncode(setting.getAccountLink()));

                    if (!Utils.isNull(json)) {
                        Account account = Utils.getObject(json, Account.class);

                        if (!account.banned) {
                            setting.setAvatar(account.avatar);
                            setting.setAccount(account);

                            // When an instance id already went out with the request it is marked
                            // uploaded. Otherwise Firebase messaging auto-init is enabled so an id
                            // can be produced later.
                            if (setting.hasInstanceId()) {
                                setting.setUploaded(true);
                            } else {
                                com.google.firebase.messaging.FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                            }
                        } else {
                            // A banned account has its instance id cleared on the server and is
                            // signed out; the activity stays open to show the message.
                            KaraokeOnlineAPI.getInstance().updateInstanceId(setting.getAccountId(), "");
                            logout();

                            // Posted to the main thread because views may only be touched there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    accountCreating.setVisibility(View.GONE);
                                    Snackbar.make(container, R.string.account_banned, Snackbar.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                    }
                } catch (Exception exception) {
                    // Any exception here, including a failed parse, signs the user out and keeps
                    // the activity open with an error message.
                    logout();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountCreating.setVisibility(View.GONE);

                            Snackbar.make(container, R.string.error_on_create_account, Snackbar.LENGTH_LONG).show();
                        }
                    });

                    return;
                }

                // Reached only when no exception occurred and the account was not banned;
                // RESULT_OK tells the caller that login succeeded.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        accountCreating.setVisibility(View.GONE);

                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }.start();
    }

    /**
     * The Facebook branch clears the stored account immediately. The Google branch defers clearing
     * to onComplete, which runs after signOut finishes; the listener is bound to this activity.
     */
    private void logout() {
        if (setting.isFacebook()) {
            LoginManager.getInstance().logOut();
            com.facebook.AccessToken.setCurrentAccessToken(null);
            setting.clearAccount();
        } else {
            mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this, this);
        }
    }

    @Override
    public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
        // Clears the account whether or not the sign-out task succeeded, since its result is not
        // checked.
        setting.clearAccount();
    }
}
