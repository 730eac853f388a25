package bxm.common.util.task;

import bxm.common.util.concurrent.ResourceTimedOutException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named worker threads taking tasks from a bounded queue.
 */
public class ManagedAsyncTaskExecutor implements AsyncTaskExecutor {

	private final ThreadPoolExecutor pool;
	private final BlockingQueue<Runnable> queue;

	private ManagedAsyncTaskExecutor(ThreadPoolExecutor pool) {
		this.pool = pool;
		this.queue = pool.getQueue();
	}

	/**
	 * workerIdleMillis is how long an idle worker waits for a task before it ends; threadPriority
	 * 0 keeps the normal priority; a null threadGroup is the caller's group.
	 */
	public static AsyncTaskExecutor queuedConcurrentExecutor(final String name, int workerPoolSize, int taskQueueSize, long workerIdleMillis, final int threadPriority, final ThreadGroup threadGroup) {
		ThreadPoolExecutor pool = new ThreadPoolExecutor(workerPoolSize, workerPoolSize, workerIdleMillis, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<Runnable>(taskQueueSize), new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger();

					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(threadGroup, r, name + "-" + count.incrementAndGet());
						thread.setDaemon(true);
						if(threadPriority > 0) {
							thread.setPriority(threadPriority);
						}
						return thread;
					}
				});
		pool.allowCoreThreadTimeOut(workerIdleMillis > 0 && workerIdleMillis < Long.MAX_VALUE);
		return new ManagedAsyncTaskExecutor(pool);
	}

	@Override
	public void execute(Runnable task, long timeoutMillis) {
		// Workers are started first, so a queued task is always taken by one of them.
		pool.prestartAllCoreThreads();
		try {
			if(!queue.offer(task, timeoutMillis, TimeUnit.MILLISECONDS)) {
				throw new ResourceTimedOutException("no room in the task queue within " + timeoutMillis + " ms.");
			}
		} catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ResourceTimedOutException("interrupted while waiting for room in the task queue.");
		}
	}
}
