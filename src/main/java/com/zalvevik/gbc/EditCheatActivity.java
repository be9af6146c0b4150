package com.zalvevik.gbc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import gba.sgzastx.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class EditCheatActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private static final int DIALOG_INVALID_CODE = 1;

	private int cheatIndex;
	private ListPreference cheatTypePreference;
	private EditTextPreference cheatNamePreference;
	private EditTextPreference cheatCodePreference;
	private boolean cheatModified;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load initial settings
		final Intent intent = getIntent();
		// -1 marks a new cheat. Any index of 0 or more edits an existing cheat, and that index is
		// passed back unchanged in the result.
		this.cheatIndex = intent.getIntExtra("cheatIndex", -1);
		this.setTitle(this.cheatIndex >= 0 ? R.string.edit_cheat : R.string.new_cheat);
		this.addPreferencesFromResource(R.xml.new_cheat);

		// Restore or load view state
		this.cheatTypePreference = (ListPreference) this.findPreference("cheatType");
		this.cheatNamePreference = (EditTextPreference) this.findPreference("cheatName");
		this.cheatCodePreference = (EditTextPreference) this.findPreference("cheatCode");
		// Saved state takes priority over the intent extras so that edits survive the activity
		// being recreated. cheatModified is restored as well, so an untouched screen still closes
		// without validation.
		if (savedInstanceState != null) {
			this.cheatModified = savedInstanceState.getBoolean("cheatModified");
			this.cheatTypePreference.setValue(savedInstanceState.getString("cheatType"));
			this.cheatNamePreference.setText(savedInstanceState.getString("cheatName"));
			this.cheatCodePreference.setText(savedInstanceState.getString("cheatCode"));
		} else if (this.cheatIndex >= 0) {
			this.cheatTypePreference.setValue(intent.getStringExtra("cheatType"));
			this.cheatNamePreference.setText(intent.getStringExtra("cheatName"));
			this.cheatCodePreference.setText(joinCodes(intent.getStringArrayExtra("cheatCode")));
		}
		// Summaries are set here for the loaded values. After this point they only change through
		// onPreferenceChange.
		this.showSummary(this.cheatTypePreference, this.cheatTypePreference.getEntry());
		this.showSummary(this.cheatNamePreference, this.cheatNamePreference.getText());
		this.showSummary(this.cheatCodePreference, this.cheatCodePreference.getText());
		this.cheatTypePreference.setOnPreferenceChangeListener(this);
		this.cheatNamePreference.setOnPreferenceChangeListener(this);
		this.cheatCodePreference.setOnPreferenceChangeListener(this);
	}

	/**
	 * Save view state.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("cheatModified", this.cheatModified);
		outState.putString("cheatType", this.cheatTypePreference.getValue());
		outState.putString("cheatName", this.cheatNamePreference.getText());
		outState.putString("cheatCode", this.cheatCodePreference.getText());
	}

	/**
	 * Inflate the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.new_cheat, menu);
		return true;
	}

	/**
	 * Dispatch menu selections.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_save:
			this.saveCheat();
			break;
		case R.id.menu_discard:
			this.finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Handle requests to show a dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog d;
		switch (id) {
		case DIALOG_INVALID_CODE:
			d = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.cheat_code_invalid).setPositiveButton(android.R.string.ok, null)
					.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * Update the summary and remember that an edit happened.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		if (preference == this.cheatTypePreference) {
			// newValue is the stored value. The summary shows the matching human-readable entry,
			// found by its index in the entries.
			final int index = this.cheatTypePreference.findIndexOfValue((String) newValue);
			this.showSummary(preference, this.cheatTypePreference.getEntries()[index]);
		} else {
			this.showSummary(preference, (String) newValue);
		}
		// Any change, even one back to the original text, makes saving go through validation.
		this.cheatModified = true;
		return true;
	}

	/**
	 * Save the cheat on the back button (before Android 2.0).
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handled;
		// Before Eclair there is no onBackPressed, so back is caught here. Returning true stops
		// the default finish, and saveCheat decides whether to close.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK) {
			this.saveCheat();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Save the cheat on the back button.
	 */
	@Override
	public void onBackPressed() {
		// super is not called: saveCheat finishes only on success, so an invalid code keeps the
		// screen open behind the error dialog.
		this.saveCheat();
	}

	/**
	 * Show a blank summary if no setting is selected.
	 */
	private void showSummary(final Preference preference, final CharSequence value) {
		preference.setSummary(value == null || value.length() == 0 ? this.getString(R.string.field_not_set) : value);
	}

	/**
	 * Validate and save the cheat.
	 */
	private void saveCheat() {
		// Validation
		if (!this.cheatModified) {
			this.finish();
			return;
		}
		final String cheatName = this.cheatNamePreference.getText();
		final String cheatCode = this.cheatCodePreference.getText();
		String cheatType = this.cheatTypePreference.getValue();
		String[] codesOut = null;
		// A code that was never entered leaves codesOut null, and the invalid-code dialog is
		// shown.
		if (cheatCode != null) {

			/*
			 * Detect cheat type if asked to.
			 */
			if ("auto".equals(cheatType)) {
				// If detection fails, cheatType becomes null, no parser matches, and the code is
				// reported as invalid. The result carries the detected type, not "auto".
				cheatType = detectCodeType(cheatCode);
			}
			if ("raw".equals(cheatType)) {
				codesOut = parseRawCodes(cheatCode);
			} else if ("gs".equals(cheatType)) {
				// Example: "01ff a0c5" and "01FFA0C5" both become "01FFA0C5".
				codesOut = parseGameSharkCodes(cheatCode, 4, 4);
			} else if ("gg".equals(cheatType)) {
				codesOut = parseGameGenieCodes(cheatCode);
			}
		}
		if (codesOut == null) {
			// The activity stays open so the code can be corrected.
			this.showDialog(DIALOG_INVALID_CODE);
		} else {

			/*
			 * Send the results to the parent activity.
			 */
			this.setResult(RESULT_OK, new Intent().putExtra("cheatIndex", this.cheatIndex)
					.putExtra("cheatType", cheatType).putExtra("cheatName", cheatName).putExtra("cheatCode", codesOut));
			this.finish();
		}
	}

	/**
	 * Get a string that contains all of the given codes.
	 */
	public static String joinCodes(final String[] codes) {
		String rv;
		// An empty array gives null, which shows as "not set". Codes are joined by newlines, which
		// StringTokenizer treats as separators when the text is parsed back.
		if (codes.length == 0) {
			rv = null;
		} else if (codes.length == 1) {
			rv = codes[0];
		} else {
			final StringBuffer b = new StringBuffer();
			b.append(codes[0]);
			for (int i = 1; i < codes.length; ++i) {
				b.append("\n").append(codes[i]);
			}
			rv = b.toString();
		}
		return rv;
	}

	/**
	 * Is the character a hexadecimal digit (uppercase only)?
	 * 
	 * @param c
	 *            The character to check.
	 * @return True if the character is hexadecimal.
	 */
	private static boolean isHexDigit(final char c) {
		// Lowercase letters are rejected. Callers upper-case the text first.
		return c >= '0' && c <= '9' || c >= 'A' && c <= 'F';
	}

	/**
	 * Are all of the characters in the string hexadecimal (uppercase only)?
	 * 
	 * @param s
	 *            The string to check (cannot be null).
	 * @return True if the string is hexadecimal.
	 */
	private static boolean isHexString(final String s) {
		// An empty string counts as hexadecimal. Callers check lengths before calling this.
		for (int i = 0; i < s.length(); ++i) {
			if (!isHexDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Detect the type of cheat code according to heuristics commonly in use.
	 * 
	 * @param codes
	 *            The user-given code string.
	 * @return The code type, or null if it could not be detected.
	 */
	private static String detectCodeType(final String codes) {
		// Rules: a first token containing "-" means Game Genie. A length of 6 or 7 means raw, and
		// 8 means GameShark. A length of 4 depends on the second token: 2 means raw and 4 means
		// GameShark. Any other shape gives null.
		String rv = null;

		/*
		 * Analyze the first pair to see if it looks like raw, GameShark, or
		 * Game Genie.
		 */
		final StringTokenizer tokenizer = new StringTokenizer(codes);
		try {
			// Blank input, or a 4-character token with no second token, throws
			// NoSuchElementException. It is caught below and gives null.
			final String first = tokenizer.nextToken();
			if (first.contains("-")) {
				rv = "gg";
			} else {

				/*
				 * Different results depending on length of the first string.
				 */
				switch (first.length()) {
				case 6:
				case 7:
					rv = "raw";
					break;
				case 8:
					rv = "gs";
					break;
				case 4:
					final String second = tokenizer.nextToken();
					switch (second.length()) {
					case 2:
						rv = "raw";
						break;
					case 4:
						rv = "gs";
						break;
					}
					break;
				}
			}
		} catch (final NoSuchElementException e) {
		}
		return rv;
	}

	/**
	 * Parse all well formed raw codes.
	 * 
	 * @param codes
	 *            The user-given code string.
	 * @return The normalized cheat codes, or null if no well formed cheats.
	 */
	private static String[] parseRawCodes(final String codes) {
		// A single malformed token rejects the whole input with null. Every accepted code becomes
		// 6 uppercase hex characters.
		final ArrayList<String> rawCodes = new ArrayList<String>();

		final StringTokenizer tokenizer = new StringTokenizer(codes);
		while (tokenizer.hasMoreTokens()) {

			/*
			 * Break the code into its two parts.
			 */
			final String token = tokenizer.nextToken();
			String address;
			String value;
			switch (token.length()) {
			// Example: "c0de 3f" becomes "C0DE3F".
			case 4:

				/*
				 * The cheat uses two fields (address value).
				 */
				if (tokenizer.hasMoreTokens()) {
					address = token;
					value = tokenizer.nextToken();
					switch (value.length()) {
					case 2:
						break;
					default:
						return null;
					}
				} else {
					return null;
				}
				break;
			case 6:

				/*
				 * The cheat uses one field (addressvalue).
				 */
				address = token.substring(0, 4);
				value = token.substring(4);
				break;
			// Example: "c0de:3f" becomes "C0DE3F".
			case 7:

				/*
				 * The cheat uses two fields, but squished together
				 * (address:value).
				 */
				if (token.charAt(4) == ':') {
					address = token.substring(0, 4);
					value = token.substring(5);
				} else {
					return null;
				}
				break;
			default:
				return null;
			}

			/*
			 * Make sure all characters are hexadecimal.
			 */
			address = address.toUpperCase(Locale.US);
			value = value.toUpperCase(Locale.US);
			if (!isHexString(address) || !isHexString(value)) {
				return null;
			}

			/*
			 * Clean up this code and add it.
			 */
			address = address + value;
			rawCodes.add(address);
		}

		/*
		 * Return the results.
		 */
		return rawCodes.size() == 0 ? null : rawCodes.toArray(new String[0]);
	}

	/**
	 * Joins a firstLength-character part and a secondLength-character part into one uppercase hex
	 * string. The parts may be written together or as two tokens. Any malformed token rejects the
	 * whole input with null.
	 */
	private static String[] parseGameSharkCodes(final String codes, final int firstLength, final int secondLength) {
		final ArrayList<String> rawCodes = new ArrayList<String>();

		final StringTokenizer tokenizer = new StringTokenizer(codes);
		while (tokenizer.hasMoreTokens()) {

			/*
			 * The cheat uses two parts. We need to join them into one.
			 */
			final String token = tokenizer.nextToken();
			String first;
			String second;
			// With 4 and 4, an 8-character token is split 4+4, and a 4-character token needs a
			// following 4-character token.
			if (token.length() == firstLength + secondLength) {

				/*
				 * Both parts are in one field.
				 */
				first = token.substring(0, firstLength);
				second = token.substring(firstLength);
			} else if (token.length() == firstLength) {

				/*
				 * The parts are in two fields.
				 */
				if (tokenizer.hasMoreTokens()) {
					second = tokenizer.nextToken();
					first = token;
					if (second.length() != secondLength) {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}

			/*
			 * Make sure all characters are hexadecimal.
			 */
			first = first.toUpperCase(Locale.US);
			second = second.toUpperCase(Locale.US);
			if (!isHexString(first) || !isHexString(second)) {
				return null;
			}

			/*
			 * Clean up this code and add it.
			 */
			first = first + second;
			rawCodes.add(first);
		}

		/*
		 * Return the results.
		 */
		return rawCodes.size() == 0 ? null : rawCodes.toArray(new String[0]);
	}

	/**
	 * Each token must be 3-3 or 3-3-3 hex with dashes kept, e.g. "abc-def" becomes "ABC-DEF".
	 * split drops trailing empty strings, so "ABC-DEF-" is accepted as "ABC-DEF".
	 */
	private static String[] parseGameGenieCodes(final String codes) {
		final ArrayList<String> rawCodes = new ArrayList<String>();

		final StringTokenizer tokenizer = new StringTokenizer(codes);
		while (tokenizer.hasMoreTokens()) {

			/*
			 * The code is in the form 000-000 or 000-000-000.
			 */
			String[] parts = tokenizer.nextToken().toUpperCase(Locale.US).split("-");
			if (parts.length != 2 && parts.length != 3) {
				return null;
			}

			/*
			 * Make sure all characters are hexadecimal.
			 */
			for (final String part : parts) {
				if (part.length() != 3 || !isHexString(part)) {
					return null;
				}
			}

			/*
			 * Clean up this code and add it.
			 */
			String code = parts[0] + "-" + parts[1];
			if (parts.length == 3) {
				code = code + "-" + parts[2];
			}
			rawCodes.add(code);
		}

		/*
		 * Return the results.
		 */
		return rawCodes.size() == 0 ? null : rawCodes.toArray(new String[0]);
	}
}
