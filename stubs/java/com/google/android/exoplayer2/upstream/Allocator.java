// Stand-in for ExoPlayer 2's Allocator: hands out the buffers media is loaded into.
package com.google.android.a.j;

public interface b_2 {
    byte[] allocate();

    void release(byte[] allocation);
}
