/*
 * Runs a subclass's execute on the thread that calls run. Afterwards it posts onSuccess or onFail,
 * then onCancel and onEnd, through TaskRunner, but only for those callbacks the subclass
 * overrides. Overrides are found once per concrete class by reflection and cached in a static map.
 * The cancelled flag is checked before execute and again when each posted success or fail callback
 * runs.
 */
package com.cysavik.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A Runnable with callbacks for success, fail, cancellation and end.
 * A callback is posted only if a subclass declares a method with the same name and parameters.
 * <p>
 * Exceptions thrown by {@link #execute()} are passed to {@link #onError(Throwable)} and not rethrown.
 */
public abstract class CallbackTask implements Runnable {

	/**
	 * Guarded by synchronizing on the map itself.
	 */
	private static final Map<Class<? extends CallbackTask>, CallbackRegistry> callbackRegistry = new HashMap<>();

	private volatile boolean cancelled = false;

	private volatile Throwable error = null;

	/**
	 * Guarded by this; set when run starts and cleared once execute returns or throws.
	 */
	private Thread workerThread = null;

	@Override
	public final void run() {
		synchronized (this) {
			this.workerThread = Thread.currentThread();
		}
		boolean wasCancelledBefore;
		boolean wasCancelledAfter;
		final CallbackRegistry callbacks = getCallbacks();

		// Cleared so a reused instance does not keep an earlier failure.
		error = null;

		try {
			wasCancelledBefore = cancelled;

			// If already cancelled, execute is skipped and the error stays null; success is not
			// posted, but cancel is.
			if (!wasCancelledBefore) {
				execute();
			}

			clearWorkerThread();

			wasCancelledAfter = cancelled;
		} catch (Throwable t) {
			clearWorkerThread();

			wasCancelledAfter = cancelled;
			error = t;
			// A task cancelled during execute does not get onError.
			if (!wasCancelledAfter) {
				onError(t);
			}
		}

		if (error == null) {
			// Checked now and again inside the posted runnable, so a cancel in between suppresses
			// the callback.
			if (callbacks.hasEvent("success") && !cancelled) {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onSuccess();
						}
					}
				});
			}
		} else {
			final Throwable requiredError = error;
			if (callbacks.hasEvent("fail") && !cancelled) {
				TaskRunner.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onFail();
						}
					}
				});
			}
		}

		// Posted when declared and the task was cancelled.
		if (callbacks.hasEvent("cancel") && cancelled) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					onCancel();
				}
			});
		}

		// Posted whatever the outcome, after the other callbacks were posted.
		if (callbacks.hasEvent("end")) {
			TaskRunner.post(new Runnable() {
				@Override
				public void run() {
					onEnd();
				}
			});
		}
	}

	private void clearWorkerThread() {
		synchronized (this) {
			this.workerThread = null;
		}
	}

	protected abstract void execute() throws Throwable;

	protected void onError(Throwable error) {
	}

	/**
	 * Built lazily under the map lock, so each concrete class is scanned once.
	 */
	private CallbackRegistry getCallbacks() {
		synchronized (callbackRegistry) {
			final Class<? extends CallbackTask> cls = getClass();
			CallbackRegistry result = callbackRegistry.get(cls);
			if (result != null) {
				return result;
			}

			result = new CallbackRegistry(cls);
			callbackRegistry.put(cls, result);
			return result;
		}
	}

	@Callback(event = "success")
	protected void onSuccess() {
	}

	@Callback(event = "fail")
	protected void onFail() {
	}

	@Callback(event = "cancel")
	protected void onCancel() {
	}

	@Callback(event = "end")
	protected void onEnd() {
	}

	private static final class CallbackRegistry {

		private final Set<String> events = new HashSet<>();

		/**
		 * Built once from CallbackTask's annotated methods, keyed by name.
		 */
		private static final Map<String, Method> methodsByName = new HashMap<>();

		static {
			final Class<CallbackTask> cls = CallbackTask.class;

			for (Method method : cls.getDeclaredMethods()) {
				if (method.isAnnotationPresent(Callback.class)) {
					methodsByName.put(method.getName(), method);
				}
			}
		}

		/**
		 * Walks from the subclass up to CallbackTask, which it excludes. Example: an anonymous
		 * CacheDatabase subclass declares only runInTransaction, and CacheDatabase overrides no
		 * annotated method, so no events are posted.
		 */
		public CallbackRegistry(Class<? extends CallbackTask> cls) {
			while (cls != CallbackTask.class) {
				for (Method method : cls.getDeclaredMethods()) {
					final Method baseMethod = methodsByName.get(method.getName());
					if (baseMethod != null && Arrays.equals(baseMethod.getParameterTypes(), method.getParameterTypes())) {
						final Callback callback = baseMethod.getAnnotation(Callback.class);
						events.add(callback.event());
					}
				}
				cls = (Class<? extends CallbackTask>) cls.getSuperclass();
			}
		}

		public final boolean hasEvent(String event) {
			return events.contains(event);
		}
	}

	/**
	 * Runtime retention lets getAnnotation and isAnnotationPresent see it through reflection.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.METHOD})
	private @interface Callback {
		String event();
	}
}
