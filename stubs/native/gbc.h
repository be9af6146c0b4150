/*
 * Stand-in for the app's native emulation library: a JNI layer over libmgba.
 * Shared declarations of the console table and helpers.
 */
#ifndef GBC_H
#define GBC_H

#include <jni.h>
#include <stddef.h>
/* The build flags first: they decide the layout of struct mCore. */
#include <mgba/flags.h>
#include <mgba/core/core.h>
#include <mgba/core/interface.h>
#include <mgba/internal/gb/gb.h>
#include <mgba/internal/gb/mbc.h>
#include <mgba/internal/gb/sio/printer.h>

#define MAX_CONSOLES 8
#define RUMBLE_SEGMENTS 32
#define CONTAINER(ptr, member) ((struct Console*) ((char*) (ptr) - offsetof(struct Console, member)))

struct mCheatSet;

/** One open console; consoles[handle] points at it, handles run from 1 to MAX_CONSOLES. */
struct Console {
	struct mCore* core;
	struct GB* gb;
	char* romName;
	int offset;
	int keys;
	color_t video[GB_VIDEO_HORIZONTAL_PIXELS * GB_VIDEO_VERTICAL_PIXELS];
	jobject screenRef;
	uint16_t* screen;
	bool sound;
	int rate;
	enum GBModel model;
	void* bios;
	size_t biosSize;
	struct GBSIODriver cable;
	struct GBPrinter printer;
	struct mRumble rumble;
	int rumbleOn;
	int rumbleIndex;
	uint32_t rumbleSince;
	uint32_t rumbleCycles[RUMBLE_SEGMENTS];
	struct mRotationSource rotation;
	int tiltX;
	int tiltY;
	struct mImageSource cam;
	jobject camera;
	uint32_t picture[GBCAM_WIDTH * GBCAM_HEIGHT];
	struct mCheatSet* cheats;
};

extern JavaVM* javaVM;
extern struct Console* consoles[MAX_CONSOLES + 1];

/** The console behind a Java Console object (its private int field handle). */
struct Console* getConsole(JNIEnv* env, jobject console);

/** Reads a whole file into a malloc'd buffer; NULL if it cannot be read. */
void* readFile(const char* path, size_t* size);

/** Hooks the tilt sensor and camera sources into a new console (peripheral.c). */
void initPeripherals(struct Console* c);

#endif
