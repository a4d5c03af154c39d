/*
 * Holds finished address probe tasks in one static list: AddressTask adds itself when its probe
 * completes, and a reader later drains the list. Both methods lock the class, so adding and
 * draining never interleave.
 */
package com.bmob.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import r.AddressTask;

/**
 * 已完成的地址探测任务，等下一次连接时上报
 */
public class TaskCache {
    private static final List<AddressTask> tasks = new ArrayList<AddressTask>();

    public static synchronized void addTask(Context context, AddressTask task) {
        tasks.add(task);
    }

    /**
     * Returns a snapshot copy that callers may iterate while new tasks arrive; with remove true
     * the shared list is emptied in the same locked step, so each task is handed out once.
     */
    public static synchronized List<AddressTask> getTasks(Context context, boolean remove) {
        List<AddressTask> list = new ArrayList<AddressTask>(tasks);
        if (remove) {
            tasks.clear();
        }
        return list;
    }
}
