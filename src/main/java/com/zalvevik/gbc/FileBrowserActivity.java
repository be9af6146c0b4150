package com.zalvevik.gbc;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Picks a file whose name ends with one of the extra "filters", starting in the folder of the
 * data Uri. The chosen file is returned as the result's data.
 */
public class FileBrowserActivity extends ListActivity {

	private String[] filters;
	private File dir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		filters = getIntent().getStringArrayExtra("filters");
		open(new File(getIntent().getData().getPath()).getParentFile());
	}

	/**
	 * Lists ".." (when there is a parent), then the folders, then the matching files.
	 */
	private void open(File dir) {
		this.dir = dir;
		List<String> dirs = new ArrayList<String>();
		List<String> files = new ArrayList<String>();
		File[] entries = dir.listFiles();
		if (entries != null) {
			for (File file : entries) {
				if (file.isDirectory()) {
					dirs.add(file.getName() + "/");
				} else if (matches(file.getName())) {
					files.add(file.getName());
				}
			}
		}
		Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		if (dir.getParentFile() != null) {
			dirs.add(0, "..");
		}
		dirs.addAll(files);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, dirs));
	}

	private boolean matches(String name) {
		name = name.toLowerCase(Locale.US);
		for (String filter : filters) {
			if (name.endsWith(filter.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		File file = "..".equals(name) ? dir.getParentFile() : new File(dir, name);
		if (file.isDirectory()) {
			open(file);
		} else {
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			finish();
		}
	}
}
