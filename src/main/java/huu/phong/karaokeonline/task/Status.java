/*
 * States of a task thread; run sets RUNNING, then FINISHED.
 */
package huu.phong.karaokeonline.task;

public enum Status {
    PENDING, RUNNING, FINISHED
}
