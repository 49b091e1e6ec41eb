// Stand-in for Google sign-in's GoogleSignInOptions (f = DEFAULT_SIGN_IN; Builder a, also written a_2).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions f = new GoogleSignInOptions(false);

    final boolean requestEmail;

    private GoogleSignInOptions(boolean requestEmail) {
        this.requestEmail = requestEmail;
    }

    public static class a {

        private boolean requestEmail;

        public a(GoogleSignInOptions options) {
            requestEmail = options.requestEmail;
        }

        /** Asks for the account's email too. */
        public a b() {
            requestEmail = true;
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions(requestEmail);
        }
    }

    public static class a_2 extends a {

        public a_2(GoogleSignInOptions options) {
            super(options);
        }
    }
}
