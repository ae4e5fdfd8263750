/*
 * Hands out executors of four kinds, each created lazily and shared across the process. Every
 * getter is synchronized, so concurrent first calls build only one pool, and later calls return
 * that same object.
 */
package com.pribevel.common.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 线程池的封装工具类
 *
 */
public class ThreadUtil {
    // CPU 核数
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    // 线程池核心线程数, 最少2个，最大 CPU_COUNT - 1 ，但也不得大于4
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    // 几种线程池，需要用到什么线程池自己去申请。
    private static Executor fixThreadPool = null;
    private static Executor singleThreadExecutor = null;
    private static Executor cachedThreadPool = null;
    private static ScheduledExecutorService scheduleThreadPool = null;

    public static synchronized Executor getFixThreadPool() {
        if (fixThreadPool == null) {
            // The size comes from CORE_POOL_SIZE. 8 CPUs give max(2, min(7, 4)) = 4, and 2 CPUs
            // give min(1, 4) = 1, which is raised to 2.
            fixThreadPool = Executors.newFixedThreadPool(CORE_POOL_SIZE);
        }

        return fixThreadPool;
    }

    public static synchronized Executor getSingleThreadExecutor() {
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }

        return singleThreadExecutor;
    }

    public static synchronized Executor getCachedThreadPool() {
        if (cachedThreadPool == null) {
            cachedThreadPool = Executors.newCachedThreadPool();
        }

        return cachedThreadPool;
    }

    /**
     * poolsize counts only on the first call. Later calls return the existing pool whatever size
     * they ask for.
     */
    public static synchronized ScheduledExecutorService getScheduleThreadPool(int poolsize) {
        if (scheduleThreadPool == null) {
            scheduleThreadPool = Executors.newScheduledThreadPool(poolsize);
        }

        return scheduleThreadPool;
    }
}
