package com.zalvevik.gbc;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gba.sgzastx.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the state slots 1 to 9 of a ROM (extra "romName"): all of them with "saveMode", otherwise
 * only those holding a state. The picked slot is returned as the int extra "saveSlot".
 * Slot 0 (quick keys) and 10 (autosave) are not listed.
 */
public class SaveSlotsActivity extends ListActivity {

	public static File getSlotFile(String romName, int slot) {
		File dir = new File(StorageDirs.getSaveDir(), romName);
		dir.mkdirs();
		return new File(dir, "slot" + slot + ".state");
	}

	/**
	 * Is any of the listed slots holding a state?
	 */
	public static boolean hasSaveStates(String romName) {
		for (int slot = 1; slot <= 9; slot++) {
			if (getSlotFile(romName, slot).exists()) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String romName = getIntent().getStringExtra("romName");
		boolean saveMode = getIntent().getBooleanExtra("saveMode", false);
		setTitle(saveMode ? R.string.save_state : R.string.load_state);
		List<Integer> slots = new ArrayList<Integer>();
		for (int slot = 1; slot <= 9; slot++) {
			if (saveMode || getSlotFile(romName, slot).exists()) {
				slots.add(slot);
			}
		}
		final DateFormat dateFormat = DateFormat.getDateTimeInstance();
		setListAdapter(new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_1, slots) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				int slot = getItem(position);
				File file = getSlotFile(romName, slot);
				// the thumbnail saved beside the state, if any, on the left of the slot and its date
				view.setText(getString(R.string.slot_number, slot) + "\n" + (file.exists() ?
				dateFormat.format(new Date(file.lastModified())) : getString(R.string.slot_empty)));
				view.setCompoundDrawablesWithIntrinsicBounds(
				Drawable.createFromPath(file.getPath() + ".png"), null, null, null);
				return view;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra("saveSlot", (Integer) l.getItemAtPosition(position)));
		finish();
	}
}
