// Stand-in for ExoPlayer 2's DefaultAllocator: buffers of one size, kept for reuse up to the
// target buffer size.
package com.google.android.a.j;

import java.util.ArrayDeque;

public class j implements b_2 {
    private final boolean trimOnReset;
    private final int individualAllocationSize;
    private final ArrayDeque<byte[]> available = new ArrayDeque<>();
    private int targetBufferSize;
    private int allocatedCount;

    public j(boolean trimOnReset, int individualAllocationSize) {
        this.trimOnReset = trimOnReset;
        this.individualAllocationSize = individualAllocationSize;
    }

    public synchronized void a(int targetBufferSize) {
        this.targetBufferSize = targetBufferSize;
        trim();
    }

    public synchronized int e() {
        return allocatedCount * individualAllocationSize;
    }

    public synchronized void d() {
        if (trimOnReset) {
            a(0);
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
