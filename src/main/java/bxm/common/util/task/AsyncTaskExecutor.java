package bxm.common.util.task;

public interface AsyncTaskExecutor {
	/**
	 * Hands the task to a worker, waiting up to timeoutMillis for room; past that a
	 * ResourceTimedOutException is thrown.
	 */
	void execute(Runnable task, long timeoutMillis);
}
