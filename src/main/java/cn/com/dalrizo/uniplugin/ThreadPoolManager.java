/*
 * Provides one process-wide worker thread. Tasks added from anywhere run one at a time in the
 * order added, so a task queued after another starts only when that one has finished.
 */
package cn.com.dalrizo.uniplugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务队列：任务按加入顺序在同一个后台线程上逐个执行。
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
