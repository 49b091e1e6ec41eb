// Stand-in for ExoPlayer 2's Timeline: a listener parameter type only.
package com.google.android.a;

public class u {
}
