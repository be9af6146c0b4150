/*
 * Wraps an NFC adapter for beaming. BeamMessage collects URIs and package names and builds an NDEF
 * message with the URI records first and the application records after. setBeamListener registers
 * callbacks so the listener supplies each message and hears when a push completes. readMessage
 * turns a received message back into a BeamMessage holding only its URI records.
 */
package com.zalvevik.gbc.util;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Beams NDEF messages of URIs and Android application records, and reads received ones.
 */
public final class NfcReader {

	public interface BeamListener {
		/** @return the message to beam, or null to beam nothing. */
		BeamMessage onCreateMessage();

		void onMessageSent();
	}

	/**
	 * A URI followed by the packages that should handle it.
	 */
	public static final class BeamMessage {
		private final List<Uri> uris = new ArrayList<Uri>();
		private final List<String> packages = new ArrayList<String>();

		public void setUri(Uri uri) {
			// Clearing keeps at most one URI set through setUri, though readMessage adds every URI
			// record it finds.
			uris.clear();
			uris.add(uri);
		}

		public void addPackage(String packageName) {
			packages.add(packageName);
		}

		/** @return the index-th URI record's URI, null if there is none. */
		public Uri getUri(int index) {
			// An index past the end gives null, e.g. index 1 of a message with one URI.
			return index < uris.size() ? uris.get(index) : null;
		}

		NdefMessage toNdefMessage() {
			List<NdefRecord> records = new ArrayList<NdefRecord>();
			// URI records always come before application records in the built message, and each
			// package adds one application record.
			for (Uri uri : uris) {
				records.add(NdefRecord.createUri(uri));
			}
			for (String packageName : packages) {
				records.add(NdefRecord.createApplicationRecord(packageName));
			}
			return new NdefMessage(records.toArray(new NdefRecord[0]));
		}
	}

	private final NfcAdapter adapter;

	NfcReader(NfcAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Makes the activity beam the listener's message, and tells it once the message was sent.
	 */
	public void setBeamListener(final BeamListener listener, Activity activity) {
		adapter.setNdefPushMessageCallback(new NfcAdapter.CreateNdefMessageCallback() {
			@Override
			public NdefMessage createNdefMessage(NfcEvent event) {
				BeamMessage message = listener.onCreateMessage();
				// A null from the listener makes the callback return null, so that push sends
				// nothing.
				return message == null ? null : message.toNdefMessage();
			}
		}, activity);
		adapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
			@Override
			public void onNdefPushComplete(NfcEvent event) {
				// The event is dropped; the listener only learns that a push completed.
				listener.onMessageSent();
			}
		}, activity);
	}

	public BeamMessage createMessage() {
		return new BeamMessage();
	}

	/**
	 * @param ndefMessage an NdefMessage, as in NfcAdapter.EXTRA_NDEF_MESSAGES.
	 * @return its URI records' URIs; other records (application records) are left out.
	 */
	public BeamMessage readMessage(Parcelable ndefMessage) {
		BeamMessage message = new BeamMessage();
		// The cast throws ClassCastException for any Parcelable that is not an NdefMessage.
		for (NdefRecord record : ((NdefMessage) ndefMessage).getRecords()) {
			// A URI record has the well-known TNF and the type RTD_URI; the type is a byte array,
			// so it must be compared with Arrays.equals.
			if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
			&& Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
				message.uris.add(record.toUri());
			}
		}
		return message;
	}
}
