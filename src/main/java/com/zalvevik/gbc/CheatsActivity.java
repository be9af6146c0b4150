package com.zalvevik.gbc;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import gba.sgzastx.R;

import java.util.List;

/**
 * The cheats of the current ROM: the menu adds one, a tap edits one (both in EditCheatActivity).
 */
public class CheatsActivity extends ListActivity {

	private final CheatManager manager = CheatManager.getInstance();
	private String romName;
	private List<CheatManager.Cheat> cheats;
	private ArrayAdapter<CheatManager.Cheat> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.cheats);
		romName = Link.getInstance().currentConsole.getRomName();
		cheats = manager.load(romName);
		adapter = new ArrayAdapter<CheatManager.Cheat>(this, android.R.layout.simple_list_item_1, cheats);
		setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.new_cheat);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivityForResult(new Intent(this, EditCheatActivity.class), 1);
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		CheatManager.Cheat cheat = cheats.get(position);
		startActivityForResult(new Intent(this, EditCheatActivity.class).putExtra("cheatIndex", position)
		.putExtra("cheatType", cheat.type).putExtra("cheatName", cheat.name)
		.putExtra("cheatCode", cheat.codes), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		CheatManager.Cheat cheat = new CheatManager.Cheat(data.getStringExtra("cheatType"),
		data.getStringExtra("cheatName"), data.getStringArrayExtra("cheatCode"));
		int index = data.getIntExtra("cheatIndex", -1);
		if (index < 0) {
			cheats.add(cheat);
		} else {
			cheats.set(index, cheat);
		}
		adapter.notifyDataSetChanged();
		manager.save(romName, cheats);
		// the running games see the change at once.
		if (manager.isActive()) {
			manager.clear();
			for (Console console : Link.getInstance().getConsoles()) {
				manager.apply(console);
			}
		}
	}
}
