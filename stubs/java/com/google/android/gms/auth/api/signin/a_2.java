// Stand-in for Google sign-in's GoogleSignIn, under its second spelling (see a).
package com.google.android.gms.auth.api.signin;

public class a_2 extends a {
}
