/*
 * Binds a service found by the interface's name and registers itself with it, records each key's
 * last action for getKeyCode, and passes key, motion and state events to the listener through the
 * given handler, dropping any that run after the listener is cleared.
 */
package com.bda.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseIntArray;

/**
 * Stand-in for the MOGA controller SDK's Controller (the SDK is not served). It binds the
 * controller's service, which hands its events to dispatchKeyEvent, dispatchMotionEvent and
 * dispatchStateEvent; key states answer getKeyCode.
 */
public final class Controller {

	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;

	private final Context mContext;
	private boolean mIsBound;
	private IControllerService mService;
	private ControllerListener mListener;
	private Handler mHandler;
	private final SparseIntArray mKeys = new SparseIntArray();
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = (IControllerService) binder.queryLocalInterface(IControllerService.class.getName());
			if (mService != null) {
				mService.registerController(Controller.this);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	private Controller(Context context) {
		mContext = context;
	}

	public static Controller getInstance(Context context) {
		return new Controller(context);
	}

	/** Binds the controller's service by its implicit intent, as older platforms allow. */
	public boolean init() {
		if (!mIsBound) {
			mIsBound = mContext.bindService(new Intent(IControllerService.class.getName()),
					mServiceConnection, Context.BIND_AUTO_CREATE);
		}
		return mIsBound;
	}

	public void exit() {
		if (mIsBound) {
			if (mService != null) {
				mService.unregisterController(this);
			}
			mContext.unbindService(mServiceConnection);
			mIsBound = false;
		}
		mListener = null;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		mListener = listener;
		mHandler = handler;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** ACTION_DOWN while the key is held, else ACTION_UP. */
	public int getKeyCode(int keyCode) {
		return mKeys.get(keyCode, ACTION_UP);
	}

	public void dispatchKeyEvent(final KeyEvent event) {
		mKeys.put(event.getKeyCode(), event.getAction());
		post(new Runnable() {
			@Override
			public void run() {
				mListener.onKeyEvent(event);
			}
		});
	}

	public void dispatchMotionEvent(final MotionEvent event) {
		post(new Runnable() {
			@Override
			public void run() {
				mListener.onMotionEvent(event);
			}
		});
	}

	public void dispatchStateEvent(final StateEvent event) {
		post(new Runnable() {
			@Override
			public void run() {
				mListener.onStateEvent(event);
			}
		});
	}

	private void post(final Runnable delivery) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					delivery.run();
				}
			}
		});
	}
}
