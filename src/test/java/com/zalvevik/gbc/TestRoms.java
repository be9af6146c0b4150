/*
 * Produces the cartridge images the emulator tests open. rom() lays a minimal header and the given
 * opcodes into a zeroed 32 KiB array, and paletteOnA() is one such program. write() stores an
 * image as a file, by default in the application's cache directory, and tests pass that file to
 * the emulator.
 */
package com.zalvevik.gbc;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Builds small Game Boy ROM images for the tests: a 32 KiB cartridge whose entry jumps to the
 * code at 0x150.
 */
final class TestRoms {

	/**
	 * Each int is cut to its low byte, so opcodes are passed as unsigned values; everything not
	 * set here stays 0.
	 */
	static byte[] rom(String title, int cartType, int ramSize, int... code) {
		byte[] rom = new byte[0x8000];
		// 00 C3 50 01 is nop followed by jp $0150, the jump from the entry point to the code.
		int[] entry = { 0x00, 0xC3, 0x50, 0x01 };
		int[] logo = { 0xCE, 0xED, 0x66, 0x66 };
		for (int i = 0; i < 4; i++) {
			rom[0x100 + i] = (byte) entry[i];
			rom[0x104 + i] = (byte) logo[i];
		}
		byte[] name = title.getBytes();
		// Titles longer than 15 bytes are cut; a shorter one leaves the rest of 0x134 to 0x142
		// zero.
		System.arraycopy(name, 0, rom, 0x134, Math.min(name.length, 15));
		rom[0x147] = (byte) cartType;
		rom[0x149] = (byte) ramSize;
		// Code is not bounded: more than 0x7EB0 values run past the array and throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < code.length; i++) {
			rom[0x150 + i] = (byte) code[i];
		}
		return rom;
	}

	/**
	 * A DMG game that shows a screen of BG colour 0 and sets the palette from the A button: all
	 * darkest while A is up, all lightest while it is held.
	 */
	static byte[] paletteOnA(String title) {
		// jr z,$04 from 0x15C lands on the xor a at 0x160, jr $01 from 0x160 skips it to 0x161,
		// and jr $EB at 0x163 returns to 0x150, so the palette follows A on every pass.
		return rom(title, 0, 0,
				0x3E, 0x10,       // loop: ld a,$10 (select the buttons)
				0xE0, 0x00,       // ldh ($00),a
				0xF0, 0x00,       // ldh a,($00)
				0xF0, 0x00,       // ldh a,($00)
				0xE6, 0x01,       // and $01 (A, 0 while held)
				0x28, 0x04,       // jr z,held
				0x3E, 0xFF,       // ld a,$ff
				0x18, 0x01,       // jr set
				0xAF,             // held: xor a
				0xE0, 0x47,       // set: ldh ($47),a (BGP)
				0x18, 0xEB);      // jr loop
	}

	static File write(File dir, String name, byte[] rom) throws IOException {
		File file = new File(dir, name);
		// FileOutputStream replaces any existing file of that name.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(rom);
		}
		return file;
	}

	static File write(String name, byte[] rom) throws IOException {
		return write(RuntimeEnvironment.getApplication().getCacheDir(), name, rom);
	}

	private TestRoms() {
	}
}
