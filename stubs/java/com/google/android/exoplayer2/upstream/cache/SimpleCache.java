// Stand-in for ExoPlayer 2's SimpleCache: the same folder cache as k.
package com.google.android.a.j.a;

import java.io.File;

public class o extends k {
    public o(File dir, n evictor) {
        super(dir, evictor);
    }
}
