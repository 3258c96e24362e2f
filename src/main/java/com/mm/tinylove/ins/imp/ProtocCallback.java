/*
 * Adapts Guava FutureCallback results into typed callbacks: a success goes to onSucessResult, and
 * a failure is routed by exception type to onTokenExpired, onTokenNotSet or onNetworkException. A
 * Handler captured at construction lets results that arrive on a thread without a looper be posted
 * back to the creating thread. On any thread that has a looper, the callbacks run inline.
 */
package com.mm.tinylove.ins.imp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.common.annotations.Beta;
import com.google.common.base.Verify;
import com.google.common.util.concurrent.FutureCallback;
import com.mm.tinylove.ins.error.Errors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProtocCallback<T> implements FutureCallback<T> {

	static Logger LOG = LoggerFactory.getLogger(ProtocCallback.class);

	final static int SUCESS_MESSAGE = 0;
	final static int FAILED_MESSAGE = 1;

	/**
	 * mResponder is cleared on the first message, so this handler delivers at most one result;
	 * later messages are only logged.
	 */
	static class ProtocHandle extends Handler {

		private ProtocCallback<?> mResponder;

		ProtocHandle(ProtocCallback<?> protoc) {
			mResponder = protoc;
		}

		@Override
		public void handleMessage(Message msg) {
			ProtocCallback<?> handle = mResponder;
			mResponder = null;
			if (handle != null) {
				handle.handleMessage(msg);
			} else {
				LOG.info("The handle has be gc");
			}
		}
	}

	ProtocHandle _handle;

	public abstract void onSucessResult(T result);

	public void onTyError(Throwable t) {
		LOG.error("ServerException", t);
	}

	public void onTokenNotSet() {
		LOG.error("TokenNotSet?");
	}

	public abstract void onNetworkException(Throwable t);

	public abstract void onTokenExpired();

	/**
	 * Handler() binds to the current thread's looper. Without a looper, _handle stays null and
	 * every result is handled on the thread that reports it.
	 */
	public ProtocCallback() {
		if (Looper.myLooper() != null) {
			_handle = new ProtocHandle(this);
		}
	}

	void handleMessage(Message msg) {
		switch (msg.what) {
		case SUCESS_MESSAGE:
			// Unchecked cast; obj is the value that onSuccess stored.
			onSucessResult((T) msg.obj);
			break;
		case FAILED_MESSAGE:
			Throwable t = (Throwable) msg.obj;
			if (t instanceof Errors.TokenExpiredException) {
				onTokenExpired();
			} else if (t instanceof Errors.TokenNotSetException) {
				onTokenNotSet();
			} else {
				// Every other Throwable, including server errors, goes to onNetworkException;
				// onTyError is not called from here.
				onNetworkException(t);
			}
			break;
		default:
			// An unknown what value throws VerifyException.
			Verify.verify(false, "msg is Error: " + msg.what);
		}
	}

	@Override
	@Deprecated
	public void onSuccess(T result) {
		Message msg = new Message();
		msg.what = SUCESS_MESSAGE;
		msg.obj = result;
		// off a looper thread, deliver on the thread that created this callback
		if (_handle != null && Looper.myLooper() == null) {
			_handle.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	@Override
	@Deprecated
	public void onFailure(Throwable t) {
		Message msg = new Message();
		msg.what = FAILED_MESSAGE;
		msg.obj = t;
		if (_handle != null && Looper.myLooper() == null) {
			_handle.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	@Beta
	public static abstract class LogErrorHandle<T> extends ProtocCallback<T> {
		@Override
		public abstract void onSucessResult(T result);

		@Override
		public void onNetworkException(Throwable t) {
			LOG.error("onNetworkException", t);
		}

		@Override
		public void onTokenExpired() {
			LOG.error("onTokenExpired");
		}

	}
}
