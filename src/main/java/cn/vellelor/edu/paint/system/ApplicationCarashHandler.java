/*
 * Installed as the default uncaught-exception handler, it first passes each crash to the handler
 * it wraps, then finishes every activity tracked by ActivityUtils and kills the current process.
 */
package cn.vellelor.edu.paint.system;

import cn.welrara.baselib.utils.ActivityUtils;

/**
 * 程序出现错误的异常处理器
 */
public class ApplicationCarashHandler implements Thread.UncaughtExceptionHandler {
	
	private final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

	public ApplicationCarashHandler(Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler) {
		this.defaultUncaughtExceptionHandler = defaultUncaughtExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		if (defaultUncaughtExceptionHandler != null) {
			defaultUncaughtExceptionHandler.uncaughtException(thread,throwable);
		}

		// Reached only if the wrapped handler returns, so the activities close and the process
		// dies after that handler is done.
		ActivityUtils.finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
