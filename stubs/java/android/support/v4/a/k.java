package android.support.v4.a;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Stand-in for the support library's FragmentActivity under its shrunk name, on the platform's
 * Activity and fragment manager.
 */
public class k extends Activity {

	/** getSupportFragmentManager. */
	public FragmentManager e() {
		return getFragmentManager();
	}
}
