// Stand-in for ExoPlayer 2's DefaultAllocator: buffers of one size, kept for reuse up to the
// target buffer size.
package com.google.android.exoplayer2.upstream;

import java.util.ArrayDeque;

/**
 * Hands out raw byte arrays where ExoPlayer's DefaultAllocator returns Allocation objects, and
 * release trims the free pool at once, which ExoPlayer leaves to trim().
 */
public class DefaultAllocator implements Allocator {
    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final ArrayDeque<byte[]> available = new ArrayDeque<>();
    private int targetBufferSize;
    private int allocatedCount;

    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void setTargetBufferSize(int targetBufferSize) {
        this.targetBufferSize = targetBufferSize;
        trim();
    }

    public synchronized int getTotalBytesAllocated() {
        return allocatedCount * individualAllocationSize;
    }

    public synchronized void reset() {
        if (trimOnReset) {
            setTargetBufferSize(0);
        }
    }

    @Override
    public synchronized byte[] allocate() {
        allocatedCount++;
        return available.isEmpty() ? new byte[individualAllocationSize] : available.pop();
    }

    @Override
    public synchronized void release(byte[] allocation) {
        allocatedCount--;
        available.push(allocation);
        trim();
    }

    private void trim() {
        int targetCount = (targetBufferSize + individualAllocationSize - 1) / individualAllocationSize;
        while (!available.isEmpty() && allocatedCount + available.size() > targetCount) {
            available.pop();
        }
    }
}
