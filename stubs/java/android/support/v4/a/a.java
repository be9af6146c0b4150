package android.support.v4.a;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

/**
 * Stand-in for the support library's ActivityCompat under its shrunk name, handing on to
 * support-compat's ActivityCompat.
 */
public class a {

	/** invalidateOptionsMenu. */
	public static void a(Activity activity) {
		ActivityCompat.invalidateOptionsMenu(activity);
	}

	/** requestPermissions. */
	public static void a(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
