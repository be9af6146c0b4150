package com.zalvevik.gbc;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The cheats of each ROM, kept in "<romName>.cht" in the save folder, one cheat a line:
 * type, codes joined by commas, and name, separated by tabs.
 */
public final class CheatManager {

	/**
	 * One cheat: its type ("raw", "gs" or "gg"), name and codes as EditCheatActivity gives them.
	 */
	public static final class Cheat {
		public final String type;
		public final String name;
		public final String[] codes;

		public Cheat(String type, String name, String[] codes) {
			this.type = type;
			this.name = name != null ? name : "";
			this.codes = codes;
		}

		@Override
		public String toString() {
			return name.length() > 0 ? name : TextUtils.join(" ", codes);
		}
	}

	private static final CheatManager instance = new CheatManager();

	private final List<Console> applied = new ArrayList<Console>();
	private boolean active;

	public static CheatManager getInstance() {
		return instance;
	}

	/**
	 * Were the cheats applied since the last clear?
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Sends the cheats of the console's ROM to the console.
	 */
	public void apply(Console console) {
		for (Cheat cheat : load(console.getRomName())) {
			for (String code : cheat.codes) {
				console.addCheat(code);
			}
		}
		applied.add(console);
		active = true;
	}

	/**
	 * Removes the cheats from every console they were applied to that is still open.
	 */
	public void clear() {
		for (Console console : applied) {
			// a closed console has left the list and its native side is gone.
			if (Link.getInstance().getConsoles().contains(console)) {
				console.clearCheats();
			}
		}
		applied.clear();
		active = false;
	}

	private static File getFile(String romName) {
		return new File(StorageDirs.getSaveDir(), romName + ".cht");
	}

	public List<Cheat> load(String romName) {
		List<Cheat> cheats = new ArrayList<Cheat>();
		File file = getFile(romName);
		if (file.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						String[] fields = line.split("\t", 3);
						cheats.add(new Cheat(fields[0], fields[2], fields[1].split(",")));
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return cheats;
	}

	public void save(String romName, List<Cheat> cheats) {
		try {
			Writer writer = new FileWriter(getFile(romName));
			try {
				for (Cheat cheat : cheats) {
					writer.write(cheat.type + "\t" + TextUtils.join(",", cheat.codes) + "\t"
					+ cheat.name.replace('\n', ' ') + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
		}
	}

	private CheatManager() {
	}
}
