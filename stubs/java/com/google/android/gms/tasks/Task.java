/*
 * A plain stand-in for Google Play services (play-services-tasks), because it only talks to the Play services app,
 * which cannot run here. Holds only the members this app calls.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * A task that is already complete (made by Tasks.forResult / Tasks.forException). Listeners are
 * called on the main looper, as Play services does for listeners added without an executor.
 */
public final class Task<TResult> {

	private final TResult mResult;
	private final Exception mException;

	Task(TResult result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public TResult getResult() {
		if (mException != null) {
			throw new IllegalStateException(mException);
		}
		return mResult;
	}

	public Exception getException() {
		return mException;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		if (isSuccessful()) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(mResult);
				}
			});
		}
		return this;
	}

	public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
		if (!isSuccessful()) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(mException);
				}
			});
		}
		return this;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
