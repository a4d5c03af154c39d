/*
 * Singleton queue of address probe tasks; run drains the queue on the calling thread until it is
 * empty.
 */
package r;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 执行排队的地址探测任务，可多个线程同时运行
 */
public class AddressConnector implements Runnable {
    private static AddressConnector instance;
    private final Queue<AddressTask> tasks = new ConcurrentLinkedQueue<AddressTask>();

    public static synchronized AddressConnector getInstance(Context context) {
        if (instance == null) {
            instance = new AddressConnector();
        }
        return instance;
    }

    public void addTask(AddressTask task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        AddressTask task;
        // poll on the concurrent queue hands each task to exactly one thread. Tasks added after
        // the queue empties wait for the next call to run.
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
