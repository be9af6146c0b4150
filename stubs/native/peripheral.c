/*
 * Stand-in for the app's native emulation library: a JNI layer over libmgba.
 * Cartridge peripherals: rumble motor, MBC7 tilt sensor, camera, and cheats.
 */
#include "gbc.h"

#include <stdio.h>
#include <string.h>
#include <mgba/core/cheats.h>
#include <mgba/internal/gb/cheats.h>

/* Motor time is kept in segments: even indices off, odd on, in emulated cycles (8 MiHz; a reset restarts them at 0). */
static void addRumbleTime(struct Console* c) {
	uint32_t now = mTimingCurrentTime(&c->gb->timing);
	int32_t elapsed = now - c->rumbleSince;
	c->rumbleCycles[c->rumbleIndex] += elapsed > 0 ? elapsed : 0;
	c->rumbleSince = now;
}

static void setRumble(struct mRumble* rumble, int enable) {
	struct Console* c = CONTAINER(rumble, rumble);
	if (!enable == !c->rumbleOn) {
		return;
	}
	addRumbleTime(c);
	c->rumbleOn = enable;
	// A full list keeps adding to its last off/on pair.
	c->rumbleIndex += c->rumbleIndex < RUMBLE_SEGMENTS - 1 ? 1 : -1;
}

/* ±150 spans ±0x70 around the MBC7's centre 0x81D0, about one g; mGBA takes the value in the top 11 bits. */
static int32_t readTiltX(struct mRotationSource* rotation) {
	return CONTAINER(rotation, rotation)->tiltX * 0x70 / 150 * (1 << 21);
}

static int32_t readTiltY(struct mRotationSource* rotation) {
	return CONTAINER(rotation, rotation)->tiltY * 0x70 / 150 * (1 << 21);
}

/* Asks the CameraPreview for a 128x112 picture; without one the camera cart sees no new picture. */
static void requestImage(struct mImageSource* source, const void** buffer, size_t* stride, enum mColorFormat* format) {
	struct Console* c = CONTAINER(source, cam);
	JNIEnv* env;
	if (!c->camera || (*javaVM)->GetEnv(javaVM, (void**) &env, JNI_VERSION_1_6) != JNI_OK) {
		return;
	}
	jclass cameraClass = (*env)->GetObjectClass(env, c->camera);
	jobject bitmap = (*env)->CallObjectMethod(env, c->camera, (*env)->GetMethodID(env, cameraClass, "takePicture", "()Landroid/graphics/Bitmap;"));
	if (!bitmap) {
		return;
	}
	jintArray pixels = (*env)->NewIntArray(env, GBCAM_WIDTH * GBCAM_HEIGHT);
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"), pixels, 0, GBCAM_WIDTH, 0, 0, GBCAM_WIDTH, GBCAM_HEIGHT);
	(*env)->GetIntArrayRegion(env, pixels, 0, GBCAM_WIDTH * GBCAM_HEIGHT, (jint*) c->picture);
	(*env)->DeleteLocalRef(env, pixels);
	(*env)->DeleteLocalRef(env, bitmap);
	*buffer = c->picture;
	*stride = GBCAM_WIDTH;
	*format = mCOLOR_ARGB8;
}

void initPeripherals(struct Console* c) {
	c->rumble.setRumble = setRumble;
	c->rotation.readTiltX = readTiltX;
	c->rotation.readTiltY = readTiltY;
	c->cam.requestImage = requestImage;
	c->core->setPeripheral(c->core, mPERIPH_ROTATION, &c->rotation);
	c->core->setPeripheral(c->core, mPERIPH_IMAGE_SOURCE, &c->cam);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_enableRumble(JNIEnv* env, jobject console, jboolean enable) {
	struct Console* c = getConsole(env, console);
	c->core->setPeripheral(c->core, mPERIPH_RUMBLE, enable ? &c->rumble : NULL);
	memset(c->rumbleCycles, 0, sizeof(c->rumbleCycles));
	c->rumbleIndex = c->rumbleOn = 0;
	c->rumbleSince = mTimingCurrentTime(&c->gb->timing);
}

/* Fills a vibrator pattern (off, on, off, ... in ms) with the motor states since the last call. */
JNIEXPORT jboolean JNICALL Java_com_zalvevik_gbc_Console_getRumblePattern(JNIEnv* env, jobject console, jlongArray pattern) {
	struct Console* c = getConsole(env, console);
	addRumbleTime(c);
	jlong ms[RUMBLE_SEGMENTS];
	bool on = false;
	int32_t frequency = 2 * c->core->frequency(c->core);
	for (int i = 0; i < RUMBLE_SEGMENTS; ++i) {
		ms[i] = ((jlong) c->rumbleCycles[i] * 1000 + frequency / 2) / frequency;
		on |= (i & 1) && ms[i];
	}
	(*env)->SetLongArrayRegion(env, pattern, 0, RUMBLE_SEGMENTS, ms);
	memset(c->rumbleCycles, 0, sizeof(c->rumbleCycles));
	c->rumbleIndex = c->rumbleOn ? 1 : 0;
	return on;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_setTiltValue(JNIEnv* env, jobject console, jint x, jint y) {
	struct Console* c = getConsole(env, console);
	c->tiltX = x;
	c->tiltY = y;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_setCamera(JNIEnv* env, jobject console, jobject camera) {
	struct Console* c = getConsole(env, console);
	if (c->camera) {
		(*env)->DeleteGlobalRef(env, c->camera);
	}
	c->camera = camera ? (*env)->NewGlobalRef(env, camera) : NULL;
}

/* Codes as EditCheatActivity leaves them: raw "AAAAVV", GameShark "XXXXXXXX", Game Genie "XXX-XXX[-XXX]". */
JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_addCheat(JNIEnv* env, jobject console, jstring jcode) {
	struct Console* c = getConsole(env, console);
	struct mCheatDevice* device = c->core->cheatDevice(c->core);
	if (!c->cheats) {
		c->cheats = device->createSet(device, NULL);
		mCheatAddSet(device, c->cheats);
	}
	const char* code = (*env)->GetStringUTFChars(env, jcode, NULL);
	char line[16];
	if (strlen(code) == 6) {
		// A raw write is the GameShark code 01VVLLHH.
		snprintf(line, sizeof(line), "01%.2s%.2s%.2s", code + 4, code + 2, code);
		mCheatAddLine(c->cheats, line, GB_CHEAT_GAMESHARK);
	} else {
		mCheatAddLine(c->cheats, code, GB_CHEAT_AUTODETECT);
	}
	(*env)->ReleaseStringUTFChars(env, jcode, code);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Console_clearCheats(JNIEnv* env, jobject console) {
	struct Console* c = getConsole(env, console);
	if (c->cheats) {
		// A disabled set gives patched ROM bytes back on its refresh.
		struct mCheatDevice* device = c->core->cheatDevice(c->core);
		c->cheats->enabled = false;
		mCheatRefresh(device, c->cheats);
		mCheatRemoveSet(device, c->cheats);
		mCheatSetDeinit(c->cheats);
		c->cheats = NULL;
	}
}
