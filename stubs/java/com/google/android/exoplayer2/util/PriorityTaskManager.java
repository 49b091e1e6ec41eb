// Stand-in for ExoPlayer 2's PriorityTaskManager: counts the tasks registered at each priority.
package com.google.android.a.k;

import java.util.PriorityQueue;

public class o {
    private final PriorityQueue<Integer> queue = new PriorityQueue<>();

    public synchronized void a(int priority) {
        queue.add(priority);
    }

    public synchronized void b(int priority) {
        queue.remove(priority);
    }
}
