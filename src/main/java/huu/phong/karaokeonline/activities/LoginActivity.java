package huu.phong.karaokeonline.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.facebook.e;
import com.facebook.f;
import com.facebook.g;
import com.facebook.internal.s;
import com.facebook.j;
import com.facebook.login.m;
import com.facebook.login.o;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.d;
import com.google.android.gms.d.c;

import huu.phong.karaokeonline.R;
import huu.phong.karaokeonline.api.KaraokeOnlineAPI;
import huu.phong.karaokeonline.facebook.FacebookUtils;
import huu.phong.karaokeonline.listener.FacebookAccountListener;
import huu.phong.karaokeonline.model.Account;
import huu.phong.karaokeonline.model.FacebookAccount;
import huu.phong.karaokeonline.tools.Utils;

import java.util.Arrays;

/**
 * Signs in with Google or Facebook, then registers the account with the server. It finishes with
 * RESULT_OK unless registration throws.
 */
public class LoginActivity extends BaseActivity implements g<o>, c<Void>,
        FacebookAccountListener {

    /**
     * Lets onActivityResult tell the Google result apart from results meant for Facebook.
     */
    private static final int RC_SIGN_IN = 1;
    private d mGoogleSignInClient;

    public static final String USER_LINK = "user_link";
    public static final String USER_FRIENDS = "user_friends";
    public static final String USER_GENDER = "user_gender";
    public static final String PUBLIC_PROFILE = "public_profile";
    public static final String EMAIL = "email";

    private e mCallbackManager;

    private View container;

    private View accountCreating;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        container = findViewById(android.R.id.content);
        accountCreating = findViewById(R.id.accountCreating);

        // Must be registered before any Facebook login starts, since onActivityResult hands every
        // result to it.
        mCallbackManager = e.a_2.a();
        m.a().a(mCallbackManager, this);

        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.f)
                .b()
                .d();

        mGoogleSignInClient = com.google.android.gms.auth.api.signin.a_2.a(this, gso);
    }

    public void loginWithGoogle(View view) {
        Intent signInIntent = mGoogleSignInClient.a();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    protected void onActivityResult(int i, int i_2, Intent intent) {
        super.onActivityResult(i, i_2, intent);
        // Every result goes to Facebook first; the Google result is read only when the request
        // code matches.
        mCallbackManager.a(i, i_2, intent);

        if (i == RC_SIGN_IN) {
            com.google.android.gms.d.g<GoogleSignInAccount> task = com.google.android.gms.auth.api.signin.a_2.a(intent);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(com.google.android.gms.d.g<GoogleSignInAccount> completeTask) {
        try {
            GoogleSignInAccount account = completeTask.a(com.google.android.gms.common.api.b_2.class);

            // Google accounts store no gender or link, and the avatar may be null.
            setting.setAccount(account.a(), account.e(), account.c(), null, account.h() == null
                    ? null : account.h().toString(), null);

            // The second flag marks a Facebook login; isFacebook later picks the logout path and
            // the token sent to the server.
            setting.setLoggedInfo(true, false);

            createAccount();
        } catch (com.google.android.gms.common.api.b_2 exception) {
            System.out.println("google sign in failed");

            Snackbar.make(container, R.string.login_failed, 0).show();
        }
    }

    public void loginWithFacebook(View view) {
        // Permissions come from the name constants declared above.
        m.a().a(this, Arrays.asList(PUBLIC_PROFILE, EMAIL, USER_FRIENDS, USER_GENDER, USER_LINK));
    }

    @Override
    public void onSuccess(o loginResult) {
        FacebookUtils.requestAccount(this);
    }

    @Override
    public void onCancel() {
        Snackbar.make(container, R.string.cancel_login, 0).show();
    }

    @Override
    public void onError(j error) {
        System.out.println("error during login with facebook");

        // For this error type, login is retried after logging out, but only when a current token
        // exists; otherwise nothing is shown.
        if (error instanceof f) {
            if (com.facebook.a_2.a() != null) {
                m.a().b();

                loginWithFacebook(null);
            }
        }
        else {
            Snackbar.make(container, R.string.login_failed, 0).show();
        }
    }

    @Override
    public void onCompleted(FacebookAccount account) {
        if (account == null) {
            Snackbar.make(container, R.string.no_login_info, 0).show();
        } else {
            // Avatar link is requested at 400 by 400.
            Uri avatarUri = s.a(account.id, 400, 400);

            setting.setAccount(account.id, account.name, account.email, account.gender,
                    avatarUri == null ? null : avatarUri.toString(),
                    account.link);

            setting.setLoggedInfo(true, true);

            createAccount();
        }
    }

    private void createAccount() {
        accountCreating.setVisibility(View.VISIBLE);

        // The network call runs off the UI thread; every view change goes through runOnUiThread.
        new Thread(){
            @Override
            public void run() {
                try {
                    String json = KaraokeOnlineAPI.getInstance().createAccount(setting.getAccountId(),
                            Utils.getEncode(setting.getAccountName()), Utils.getEncode(setting.getAccountEmail()),
                            Utils.getEncode(setting.getAccountAvatar()), Utils.getEncode(setting.getAccountGender()), setting.isFacebook(),
                            setting.isFacebook() ? com.facebook.a_2.a().d() : "",
                            Utils.getEncode(setting.getInstanceId()), Utils.getEncode(setting.getAccountLink()));

                    // An empty response skips every account step, yet the activity still finishes
                    // with RESULT_OK.
                    if (!Utils.isNull(json)) {
                        Account account = Utils.getObject(json, Account.class);

                        if (!account.banned) {
                            setting.setAvatar(account.avatar);
                            setting.setAccount(account);

                            // With an instance id already known, it is marked as uploaded.
                            if (setting.hasInstanceId()) {
                                setting.setUploaded(true);
                            } else {
                                com.google.firebase.messaging.a_2.a().a(true);
                            }
                        } else {
                            // A banned account has its instance id cleared on the server and is
                            // signed out; the activity stays open to show the message.
                            KaraokeOnlineAPI.getInstance().updateInstanceId(setting.getAccountId(), "");
                            logout();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    accountCreating.setVisibility(View.GONE);
                                    Snackbar.make(container, R.string.account_banned, 0).show();
                                }
                            });
                            return;
                        }
                    }
                } catch (Exception exception) {
                    // Any failure signs out, hides progress and shows an error; the return keeps
                    // the activity open.
                    logout();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            accountCreating.setVisibility(View.GONE);

                            Snackbar.make(container, R.string.error_on_create_account, 0).show();
                        }
                    });

                    return;
                }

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
     * Facebook clears the stored account at once; for Google it is cleared in onComplete once
     * sign-out finishes.
     */
    private void logout() {
        if (setting.isFacebook()) {
            m.a().b();
            com.facebook.a_2.a(null);
            setting.clearAccount();
        } else {
            mGoogleSignInClient.b()
                    .a(this, this);
        }
    }

    /**
     * Runs when the Google sign-out task ends; the account is cleared whether or not the task
     * succeeded.
     */
    @Override
    public void onComplete(com.google.android.gms.d.g<Void> task) {
        setting.clearAccount();
    }
}
