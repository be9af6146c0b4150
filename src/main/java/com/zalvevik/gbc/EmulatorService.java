package com.zalvevik.gbc;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import gba.sgzastx.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Service that shows a notification and keeps itself in the foreground while
 * the emulator is running.
 */
public class EmulatorService extends Service {

	/**
	 * These signatures are used for reflective lookup, so the class still loads and runs on
	 * platforms that lack startForeground or stopForeground.
	 */
	@SuppressWarnings("rawtypes")
	private static final Class[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	@SuppressWarnings("rawtypes")
	private static final Class[] mStopForegroundSignature = new Class[] { boolean.class };
	@SuppressWarnings("rawtypes")
	private static final Class[] mSetForegroundSignature = new Class[] { boolean.class };

	private NotificationManager notificationManager;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private Method setForegroundMethod;
	/**
	 * These argument arrays are reused on every call instead of being allocated each time.
	 */
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	private Object[] setForegroundArgs = new Object[1];

	/**
	 * Invoke the given method on this service, ignoring any failure.
	 */
	private void invokeSafely(final Method method, final Object[] args) {
		// Exceptions thrown by the call or by access checks are swallowed, so callers always
		// continue.
		try {
			method.invoke(this, args);
		} catch (final InvocationTargetException e) {
		} catch (final IllegalAccessException e) {
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	private void startForegroundCompat(final int id, final Notification notification) {
		if (this.startForegroundMethod != null) {
			this.startForegroundArgs[0] = id;
			this.startForegroundArgs[1] = notification;
			this.invokeSafely(this.startForegroundMethod, this.startForegroundArgs);
		} else {

			/*
			 * Fall back on the old API.
			 */
			this.setForegroundArgs[0] = Boolean.TRUE;
			this.invokeSafely(this.setForegroundMethod, this.setForegroundArgs);
			this.notificationManager.notify(id, notification);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	private void stopForegroundCompat(final int id) {
		if (this.stopForegroundMethod != null) {
			// TRUE also removes the notification posted by startForeground.
			this.stopForegroundArgs[0] = Boolean.TRUE;
			this.invokeSafely(this.stopForegroundMethod, this.stopForegroundArgs);
		} else {

			/*
			 * Fall back on the old API. Cancel the notification before
			 * changing the foreground state.
			 */
			this.notificationManager.cancel(id);
			this.setForegroundArgs[0] = Boolean.FALSE;
			this.invokeSafely(this.setForegroundMethod, this.setForegroundArgs);
		}
	}

	/**
	 * Look up the notification manager and the foreground methods available
	 * on this version of the Android API.
	 */
	@Override
	public void onCreate() {
		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		try {
			// If either method is missing, both are cleared and the pre-2.0 setForeground path is
			// used.
			this.startForegroundMethod = this.getClass().getMethod("startForeground", EmulatorService.mStartForegroundSignature);
			this.stopForegroundMethod = this.getClass().getMethod("stopForeground", EmulatorService.mStopForegroundSignature);
		} catch (final NoSuchMethodException e) {

			/*
			 * Pre-2.0.
			 */
			this.stopForegroundMethod = this.startForegroundMethod = null;
			try {
				this.setForegroundMethod = this.getClass().getMethod("setForeground", EmulatorService.mSetForegroundSignature);
			} catch (final NoSuchMethodException ee) {
			}
		}
	}

	/**
	 * Leave the foreground and remove the notification.
	 */
	@Override
	public void onDestroy() {
		// The id must match the one passed in showRunningNotification, or the notification is not
		// removed.
		this.stopForegroundCompat(R.string.app_running);
	}

	/**
	 * Binding is not supported.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * This is the old onStart method that will be called on the pre-2.0
	 * platform. On 2.0 or later we override onStartCommand() so this method
	 * will not be called.
	 */
	@Override
	public void onStart(final Intent intent, final int startId) {
		this.showRunningNotification(intent);
	}

	/**
	 * Show the notification when the service is started.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		this.showRunningNotification(intent);
		// The service is not restarted after its process is killed. Only an explicit start brings
		// it back.
		return START_NOT_STICKY;
	}

	/**
	 * Show a notification while this service is running.
	 */
	private void showRunningNotification(final Intent intent) {

		/*
		 * The PendingIntent to launch our activity if the user selects this
		 * notification.
		 */
		final PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, new Intent(this, EmulatorActivity.class), 0);

		/*
		 * Build the notification to show to the user.
		 */
		final Notification notification = new NotificationCompat.Builder(this)
				.setSmallIcon((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? R.drawable.ic_notification : R.drawable.app_icon)
				.setContentTitle(this.getText(R.string.app_name)).setContentText(this.getText(R.string.app_running)).setContentIntent(notificationIntent).build();

		/*
		 * Put this service in foreground.
		 */
		this.startForegroundCompat(R.string.app_running, notification);
	}
}
