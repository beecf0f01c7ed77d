/*
 * Runs keyed tasks one at a time per key on a shared executor, while unkeyed tasks go to it
 * directly; every finished task from either path lands in one completion queue read by take and
 * poll. Each key gets a SerialExecutor that queues wrapped tasks and passes the next to the shared
 * executor only after the previous one ends, so different keys still run in parallel.
 */
package ch.feller.common.communication;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A CompletionService whose tasks submitted with the same key run one after another, in order.
 */
public class OrderingExecutorCompletionService<V> implements CompletionService<V> {

    private final Executor executor;
    private final BlockingQueue<Future<V>> completionQueue = new LinkedBlockingQueue<>();
    /**
     * One SerialExecutor per key, created on first use and never removed; the map is only touched
     * inside the synchronized keyed submit.
     */
    private final Map<Long, SerialExecutor> serialExecutors = new HashMap<>();

    public OrderingExecutorCompletionService(Executor executor) {
        this.executor = executor;
    }

    public synchronized Future<V> submit(Callable<V> task, long key) {
        SerialExecutor serialExecutor = serialExecutors.get(key);
        if (serialExecutor == null) {
            serialExecutor = new SerialExecutor();
            serialExecutors.put(key, serialExecutor);
        }
        return submit(task, serialExecutor);
    }

    private Future<V> submit(Callable<V> task, Executor target) {
        // done also runs after cancellation or an exception, so such futures reach the completion
        // queue too.
        FutureTask<V> future = new FutureTask<V>(task) {
            @Override
            protected void done() {
                completionQueue.add(this);
            }
        };
        target.execute(future);
        return future;
    }

    @Override
    public Future<V> submit(Callable<V> task) {
        return submit(task, executor);
    }

    @Override
    public Future<V> submit(Runnable task, V result) {
        return submit(Executors.callable(task, result));
    }

    @Override
    public Future<V> take() throws InterruptedException {
        return completionQueue.take();
    }

    @Override
    public Future<V> poll() {
        return completionQueue.poll();
    }

    @Override
    public Future<V> poll(long timeout, TimeUnit unit) throws InterruptedException {
        return completionQueue.poll(timeout, unit);
    }

    private class SerialExecutor implements Executor {
        private final Queue<Runnable> tasks = new ArrayDeque<>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable runnable) {
            // scheduleNext in finally frees the key even when the task throws, so later tasks with
            // that key still run.
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts a chain only when idle; otherwise the running task's scheduleNext picks this
            // one up.
            if (active == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            // active turns null once the queue is empty, which lets the next execute start a new
            // chain.
            active = tasks.poll();
            if (active != null) {
                executor.execute(active);
            }
        }
    }
}
