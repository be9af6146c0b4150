/*
 * Stand-in for the app's native emulation library: a JNI layer over libmgba.
 * Console natives: screen, keys, sound, reset, save states, battery saves and settings.
 */
#include "gbc.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <mgba-util/vfs.h>
#include <mgba/core/blip_buf.h>
#include <mgba/core/serialize.h>
#include <mgba/internal/gb/io.h>
#include <mgba/internal/gb/serialize.h>
#include <mgba/internal/sm83/sm83.h>

struct Console* getConsole(JNIEnv* env, jobject console) {
	static jfieldID handle;
	if (!handle) {
		handle = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, console), "handle", "I");
	}
	return consoles[(*env)->GetIntField(env, console, handle)];
}

JNIEXPORT jstring JNICALL Java_com_zalvevik_gbc_Console_getRomName(JNIEnv* env, jobject console) {
	return (*env)->NewStringUTF(env, getConsole(env, console)->romName);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_setScreenBuffer(JNIEnv* env, jobject console, jobject buffer) {
	struct Console* c = getConsole(env, console);
	if (c->screenRef) {
		(*env)->DeleteGlobalRef(env, c->screenRef);
	}
	c->screenRef = buffer ? (*env)->NewGlobalRef(env, buffer) : NULL;
	c->screen = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_setKeys(JNIEnv* env, jobject console, jint keys) {
	getConsole(env, console)->keys = keys;
}

/* Stereo samples resampled to rate, interleaved left/right; returns the number of shorts written. */
JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Console_getAudioSamples(JNIEnv* env, jobject console, jshortArray buffer, jint rate) {
	struct Console* c = getConsole(env, console);
	if (!c->sound || !rate) {
		return 0;
	}
	struct blip_t* left = c->core->getAudioChannel(c->core, 0);
	struct blip_t* right = c->core->getAudioChannel(c->core, 1);
	if (rate != c->rate) {
		blip_set_rates(left, c->core->frequency(c->core), rate);
		blip_set_rates(right, c->core->frequency(c->core), rate);
		c->rate = rate;
	}
	int frames = blip_samples_avail(left);
	if (frames > (*env)->GetArrayLength(env, buffer) / 2) {
		frames = (*env)->GetArrayLength(env, buffer) / 2;
	}
	jshort* samples = (*env)->GetShortArrayElements(env, buffer, NULL);
	blip_read_samples(left, samples, frames, 1);
	blip_read_samples(right, samples + 1, frames, 1);
	(*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
	return frames * 2;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_enableSound(JNIEnv* env, jobject console, jboolean enable) {
	struct Console* c = getConsole(env, console);
	blip_clear(c->core->getAudioChannel(c->core, 0));
	blip_clear(c->core->getAudioChannel(c->core, 1));
	c->sound = enable;
}

/*
 * mGBA only maps boot ROMs it knows by checksum, so the loaded one is mapped here: after a reset
 * that skipped the boot ROM, the CPU restarts at 0 with the boot ROM over the cartridge header.
 */
JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_reset(JNIEnv* env, jobject console, jboolean bootBios) {
	struct Console* c = getConsole(env, console);
	struct GB* gb = c->gb;
	if (gb->biosVf) {
		gb->biosVf->close(gb->biosVf);
		gb->biosVf = NULL;
	}
	gb->model = c->model;
	c->core->reset(c->core);
	if (c->bios) {
		gb->biosVf = VFileMemChunk(c->bios, c->biosSize);
		if (bootBios) {
			struct SM83Core* cpu = c->core->cpu;
			GBMapBIOS(gb);
			gb->memory.io[GB_REG_BANK] = 0xFF;
			cpu->af = cpu->bc = cpu->de = cpu->hl = cpu->sp = cpu->pc = 0;
			cpu->memory.setActiveRegion(cpu, 0);
		}
	}
}

/* Checks a state before mGBA applies it: -1 broken, -3 other version, -4 other ROM, -5 needs the boot ROM. */
static int loadState(struct Console* c, const void* data, size_t size) {
	const struct GBSerializedState* state = data;
	if (!data || size < sizeof(*state) || state->versionMagic < GBSavestateMagic || state->versionMagic - GBSavestateMagic > 0xFFFF) {
		return -1;
	}
	if (state->versionMagic > GBSavestateMagic + GBSavestateVersion) {
		return -3;
	}
	if (state->romCrc32 != c->gb->romCrc32) {
		return -4;
	}
	if (state->io[GB_REG_BANK] == 0xFF && !c->gb->biosVf) {
		return -5;
	}
	struct VFile* vf = VFileFromConstMemory(data, size);
	bool loaded = mCoreLoadStateNamed(c->core, vf, SAVESTATE_SAVEDATA);
	vf->close(vf);
	return loaded ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Console_loadState(JNIEnv* env, jobject console, jstring jpath) {
	const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
	size_t size = 0;
	void* data = readFile(path, &size);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	int result = loadState(getConsole(env, console), data, size);
	free(data);
	return result;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Console_saveState(JNIEnv* env, jobject console, jstring jpath) {
	const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
	struct VFile* vf = VFileOpen(path, O_RDWR | O_CREAT | O_TRUNC);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	bool saved = vf && mCoreSaveStateNamed(getConsole(env, console)->core, vf, SAVESTATE_SAVEDATA);
	if (vf) {
		vf->close(vf);
	}
	return saved ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Console_loadStateFromMemory(JNIEnv* env, jobject console, jbyteArray state) {
	jbyte* data = (*env)->GetByteArrayElements(env, state, NULL);
	int result = loadState(getConsole(env, console), data, (*env)->GetArrayLength(env, state));
	(*env)->ReleaseByteArrayElements(env, state, data, JNI_ABORT);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvevik_gbc_Console_saveStateToMemory(JNIEnv* env, jobject console) {
	struct VFile* vf = VFileMemChunk(NULL, 0);
	mCoreSaveStateNamed(getConsole(env, console)->core, vf, SAVESTATE_SAVEDATA);
	size_t size = vf->size(vf);
	jbyteArray state = (*env)->NewByteArray(env, size);
	void* data = vf->map(vf, size, MAP_READ);
	(*env)->SetByteArrayRegion(env, state, 0, size, data);
	vf->unmap(vf, data, size);
	vf->close(vf);
	return state;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_loadBattery(JNIEnv* env, jobject console, jstring jpath) {
	struct Console* c = getConsole(env, console);
	const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
	size_t size;
	void* data = readFile(path, &size);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (data) {
		c->core->savedataRestore(c->core, data, size, true);
		free(data);
	}
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_saveBattery(JNIEnv* env, jobject console, jstring jpath) {
	struct Console* c = getConsole(env, console);
	void* sram = NULL;
	size_t size = c->core->savedataClone(c->core, &sram);
	if (size) {
		const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
		FILE* f = fopen(path, "wb");
		if (f) {
			fwrite(sram, 1, size, f);
			fclose(f);
		}
		(*env)->ReleaseStringUTFChars(env, jpath, path);
	}
	free(sram);
}

/* "auto", "gb", "gbc" or "sgb": the model used from the next reset. */
JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_setConsoleType(JNIEnv* env, jobject console, jstring jtype) {
	const char* type = (*env)->GetStringUTFChars(env, jtype, NULL);
	getConsole(env, console)->model = !strcmp(type, "gb") ? GB_MODEL_DMG : !strcmp(type, "gbc") ? GB_MODEL_CGB
		: !strcmp(type, "sgb") ? GB_MODEL_SGB : GB_MODEL_AUTODETECT;
	(*env)->ReleaseStringUTFChars(env, jtype, type);
}

/* Palettes original, grayscale, brown and inverted, lightest shade first; a DMG game shows them at once. */
JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_setDmgPalette(JNIEnv* env, jobject console, jint index) {
	static const uint32_t palettes[4][4] = {
		{ 0xE0F8D0, 0x88C070, 0x346856, 0x081820 },
		{ 0xFFFFFF, 0xAAAAAA, 0x555555, 0x000000 },
		{ 0xFFE6C5, 0xCE9C85, 0x846B29, 0x5B3109 },
		{ 0x000000, 0x555555, 0xAAAAAA, 0xFFFFFF }
	};
	struct GB* gb = getConsole(env, console)->gb;
	for (int i = 0; i < 12; ++i) {
		GBVideoSetPalette(&gb->video, i, palettes[index][i & 3]);
	}
	if (gb->model < GB_MODEL_CGB) {
		GBVideoWritePalette(&gb->video, GB_REG_BGP, gb->memory.io[GB_REG_BGP]);
		GBVideoWritePalette(&gb->video, GB_REG_OBP0, gb->memory.io[GB_REG_OBP0]);
		GBVideoWritePalette(&gb->video, GB_REG_OBP1, gb->memory.io[GB_REG_OBP1]);
	}
}

/* Loads the boot ROM for the model the game runs as (256 bytes for gb, 2304 for gbc); used from the next reset. */
JNIEXPORT jboolean JNICALL Java_com_zalvevik_gbc_Console_loadBios(JNIEnv* env, jobject console, jstring gbPath, jstring gbcPath) {
	struct Console* c = getConsole(env, console);
	bool cgb = c->model == GB_MODEL_AUTODETECT ? c->gb->memory.rom[0x143] & 0x80 : c->model >= GB_MODEL_CGB;
	jstring jpath = cgb ? gbcPath : gbPath;
	if (!jpath) {
		return false;
	}
	const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
	size_t size = 0;
	void* bios = readFile(path, &size);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!bios || size != (cgb ? 0x900 : 0x100)) {
		free(bios);
		return false;
	}
	free(c->bios);
	c->bios = bios;
	c->biosSize = size;
	return true;
}

/* Bit 1 rumble (MBC5 with motor), bit 2 tilt (MBC7), bit 4 camera. */
JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Console_getCartridgeFeatures(JNIEnv* env, jobject console) {
	uint8_t type = getConsole(env, console)->gb->memory.rom[0x147];
	return type >= 0x1C && type <= 0x1E ? 1 : type == 0x22 ? 2 : type == 0xFC ? 4 : 0;
}
