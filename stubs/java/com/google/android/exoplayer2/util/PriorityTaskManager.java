// Stand-in for ExoPlayer 2's PriorityTaskManager: counts the tasks registered at each priority.
package com.google.android.exoplayer2.util;

import java.util.PriorityQueue;

public class PriorityTaskManager {
    private final PriorityQueue<Integer> queue = new PriorityQueue<>();

    public synchronized void add(int priority) {
        queue.add(priority);
    }

    public synchronized void remove(int priority) {
        queue.remove(priority);
    }
}
