/*
 * Queues tasks so one runs at a time: the first added runs at once, and runNextTask drops the
 * finished head and starts the next.
 */
package com.fenvavan.prodigy2L;

import java.util.ArrayList;

public class ManualTaskList {
    protected ArrayList<Runnable> tasks = new ArrayList<Runnable>();

    public void addTask(Runnable runnable) {
        tasks.add(runnable);
        if (tasks.size() == 1)
            runnable.run();
    }

    public void runNextTask() {
        if (tasks.size() > 0)
            tasks.remove(0);    //finished task

        if (tasks.size() > 0)   //do we have more tasks?
            tasks.get(0).run();
    }
}
