// Stand-in for com.huawei.hmf.tasks.Tasks (Huawei HMF tasks, not served): await blocks until the task completes.
package com.huawei.hmf.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
        task.await();
        if (task.isCanceled()) {
            throw new java.util.concurrent.CancellationException("Task is canceled");
        }
        Exception e = task.getException();
        if (e != null) {
            throw new ExecutionException(e);
        }
        return task.getResult();
    }

}
