package android.support.v4.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * Stand-in for the support library's DialogFragment under its shrunk name: each shrunk member
 * hands on to the platform's DialogFragment.
 */
public class i extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a(savedInstanceState);
	}

	/** onCreate. */
	public void a(Bundle savedInstanceState) {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return c(savedInstanceState);
	}

	/** onCreateDialog. */
	public Dialog c(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	/** setCancelable. */
	public void b(boolean cancelable) {
		setCancelable(cancelable);
	}

	/** setArguments. */
	public void g(Bundle args) {
		setArguments(args);
	}

	/** getArguments. */
	public Bundle h() {
		return getArguments();
	}

	/** getActivity. */
	public Activity i() {
		return getActivity();
	}

	/** getString. */
	public String a(int resId) {
		return getString(resId);
	}

	/** dismiss. */
	public void a() {
		dismiss();
	}

	/** show. */
	public void a(FragmentManager manager, String tag) {
		show(manager, tag);
	}
}
