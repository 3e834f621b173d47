// Stand-in for the host platform: the thread pool of base data tasks.
package kd.bos.bd.utils;

import kd.bos.threads.ThreadPool;

public class BaseDataThreadPoolUtils {

    private static final ThreadPool POOL = new ThreadPool();

    public static ThreadPool getBdCommonThreadPool() {
        return POOL;
    }
}
