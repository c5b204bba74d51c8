package com.jalnovia.eye.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work. It is unbounded, because long-running status loops share
 * it with short jobs.
 */
public class ThreadPool {
	private static final ThreadPool instance = new ThreadPool();
	private final ExecutorService executorService = Executors.newCachedThreadPool();

	private ThreadPool() {
	}

	public static ThreadPool getInstance() {
		return instance;
	}

	public ExecutorService getExecutorService() {
		return executorService;
	}
}
