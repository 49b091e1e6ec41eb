// Stand-in for ExoPlayer 2's Allocator: hands out the buffers media is loaded into.
package com.google.android.exoplayer2.upstream;

public interface Allocator {
    byte[] allocate();

    void release(byte[] allocation);
}
