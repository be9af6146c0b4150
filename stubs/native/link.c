/*
 * Stand-in for the app's native emulation library: a JNI layer over libmgba.
 * Link natives: the ROM table (named by MD5), IPS patches, opening and closing consoles,
 * running frames in run order, the link cable between neighbouring consoles and the printer.
 */
#include "gbc.h"

#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <mgba-util/patch.h>
#include <mgba-util/patch/ips.h>
#include <mgba-util/vfs.h>
#include <mgba/gb/core.h>
#include <mgba/internal/gb/io.h>

JavaVM* javaVM;
struct Console* consoles[MAX_CONSOLES + 1];

/* Open consoles in run order; a cable joins positions 0-1 and 2-3. */
static struct Console* order[MAX_CONSOLES];
static int count;

struct Rom {
	char name[33];
	uint8_t* data;
	size_t size;
	struct Rom* next;
};
static struct Rom* roms;

/* Everything the printers have printed so far, 160 pixels wide, RGB565. */
static uint16_t* printing;
static int printingHeight;

jint JNI_OnLoad(JavaVM* vm, void* reserved) {
	javaVM = vm;
	return JNI_VERSION_1_6;
}

void* readFile(const char* path, size_t* size) {
	FILE* f = fopen(path, "rb");
	long length = f && !fseek(f, 0, SEEK_END) ? ftell(f) : -1;
	// A directory reports a huge length; no ROM, state or boot ROM comes near 1 GiB.
	void* data = length >= 0 && length < (1L << 30) ? malloc(length + 1) : NULL;
	if (data) {
		fseek(f, 0, SEEK_SET);
		*size = fread(data, 1, length, f);
	}
	if (f) {
		fclose(f);
	}
	return data;
}

static void md5(const uint8_t* data, size_t size, char* hex) {
	static const uint32_t k[64] = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};
	static const int r[16] = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	uint32_t h[4] = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
	size_t total = (size + 72) & ~(size_t) 63;
	uint8_t* msg = calloc(total, 1);
	memcpy(msg, data, size);
	msg[size] = 0x80;
	uint64_t bits = (uint64_t) size * 8;
	for (int i = 0; i < 8; ++i) {
		msg[total - 8 + i] = bits >> (8 * i);
	}
	for (size_t block = 0; block < total; block += 64) {
		uint32_t w[16];
		for (int i = 0; i < 16; ++i) {
			const uint8_t* p = &msg[block + i * 4];
			w[i] = p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
		}
		uint32_t a = h[0], b = h[1], c = h[2], d = h[3];
		for (int i = 0; i < 64; ++i) {
			uint32_t f;
			int g;
			switch (i >> 4) {
			case 0: f = (b & c) | (~b & d); g = i; break;
			case 1: f = (d & b) | (~d & c); g = (5 * i + 1) & 15; break;
			case 2: f = b ^ c ^ d; g = (3 * i + 5) & 15; break;
			default: f = c ^ (b | ~d); g = (7 * i) & 15; break;
			}
			uint32_t t = a + f + k[i] + w[g];
			int s = r[(i >> 4) * 4 + (i & 3)];
			a = d;
			d = c;
			c = b;
			b += (t << s) | (t >> (32 - s));
		}
		h[0] += a;
		h[1] += b;
		h[2] += c;
		h[3] += d;
	}
	free(msg);
	for (int i = 0; i < 16; ++i) {
		sprintf(&hex[i * 2], "%02x", (h[i / 4] >> (8 * (i % 4))) & 0xFF);
	}
}

/* Applies the IPS file at path; returns the patched copy (and its size) or NULL. */
static uint8_t* applyIps(const char* path, const uint8_t* in, size_t* size) {
	struct Patch patch = { .vf = VFileOpen(path, O_RDONLY) };
	uint8_t* out = NULL;
	if (patch.vf && loadPatchIPS(&patch)) {
		size_t outSize = patch.outputSize(&patch, *size);
		out = calloc(outSize, 1);
		if (patch.applyPatch(&patch, in, *size, out, outSize)) {
			// IPS records no length; a patch that grows the ROM raises the header's size code too.
			size_t romSize = *size > 0x148 && out[0x148] < 10 ? (size_t) 0x8000 << out[0x148] : 0;
			*size = romSize > *size ? romSize : *size;
			out = realloc(out, *size);
		} else {
			free(out);
			out = NULL;
		}
	}
	if (patch.vf) {
		patch.vf->close(patch.vf);
	}
	return out;
}

static struct Rom* findRom(const char* name) {
	struct Rom* rom = roms;
	while (rom && strcmp(rom->name, name)) {
		rom = rom->next;
	}
	return rom;
}

static void onPrint(struct GBPrinter* printer, int height, const uint8_t* data) {
	static const uint16_t shades[4] = { 0xFFFF, 0xAD55, 0x52AA, 0x0000 };
	printing = realloc(printing, 160 * 2 * (printingHeight + height));
	for (int i = 0; i < 160 * height; ++i) {
		printing[160 * printingHeight + i] = shades[(data[i / 4] >> (6 - 2 * (i & 3))) & 3];
	}
	printingHeight += height;
	GBPrinterDonePrinting(printer);
}

static void cableWriteSB(struct GBSIODriver* driver, uint8_t value) {
}

/* A transfer started with the internal clock swaps bytes with a partner that waits on the external clock. */
static uint8_t cableWriteSC(struct GBSIODriver* driver, uint8_t value) {
	struct Console* c = CONTAINER(driver, cable);
	int i = 0;
	while (order[i] != c) {
		++i;
	}
	if ((value & 0x81) == 0x81 && (i ^ 1) < count) {
		struct GB* peer = order[i ^ 1]->gb;
		if ((peer->memory.io[GB_REG_SC] & 0x81) == 0x80) {
			driver->p->pendingSB = peer->memory.io[GB_REG_SB];
			peer->memory.io[GB_REG_SB] = c->gb->memory.io[GB_REG_SB];
			peer->memory.io[GB_REG_SC] &= 0x7F;
			peer->memory.io[GB_REG_IF] |= 1 << GB_IRQ_SIO;
			GBUpdateIRQs(peer);
		}
	}
	return value;
}

/* Neighbours in run order share a cable; a console left without a partner gets the printer. */
static void relink(void) {
	for (int i = 0; i < count; ++i) {
		struct GBSIODriver* driver = (i ^ 1) < count ? &order[i]->cable : &order[i]->printer.d;
		if (order[i]->gb->sio.driver != driver) {
			GBSIOSetDriver(&order[i]->gb->sio, driver);
		}
	}
}

JNIEXPORT jstring JNICALL Java_com_zalvevik_gbc_Link_loadRom(JNIEnv* env, jobject link, jstring jpath, jboolean autoIps) {
	const char* path = (*env)->GetStringUTFChars(env, jpath, NULL);
	size_t size;
	uint8_t* data = readFile(path, &size);
	if (data && autoIps) {
		char ips[PATH_MAX];
		snprintf(ips, sizeof(ips) - 4, "%s", path);
		char* dot = strrchr(ips, '.');
		if (dot && !strchr(dot, '/')) {
			*dot = '\0';
		}
		strcat(ips, ".ips");
		uint8_t* patched = applyIps(ips, data, &size);
		if (patched) {
			free(data);
			data = patched;
		}
	}
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	struct VFile* vf = data ? VFileFromConstMemory(data, size) : NULL;
	bool isRom = vf && GBIsROM(vf);
	if (vf) {
		vf->close(vf);
	}
	if (!isRom) {
		free(data);
		return NULL;
	}
	char name[33];
	md5(data, size, name);
	if (findRom(name)) {
		free(data);
	} else {
		struct Rom* rom = malloc(sizeof(*rom));
		strcpy(rom->name, name);
		rom->data = data;
		rom->size = size;
		rom->next = roms;
		roms = rom;
	}
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Link_unloadRom(JNIEnv* env, jobject link, jstring jname) {
	const char* name = (*env)->GetStringUTFChars(env, jname, NULL);
	for (int i = 0; i < count; ++i) {
		if (!strcmp(order[i]->romName, name)) {
			(*env)->ReleaseStringUTFChars(env, jname, name);
			return;
		}
	}
	for (struct Rom** rom = &roms; *rom; rom = &(*rom)->next) {
		if (!strcmp((*rom)->name, name)) {
			struct Rom* dropped = *rom;
			*rom = dropped->next;
			free(dropped->data);
			free(dropped);
			break;
		}
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Link_nativeOpenConsole(JNIEnv* env, jobject link, jstring jname, jint offset) {
	const char* name = (*env)->GetStringUTFChars(env, jname, NULL);
	struct Rom* rom = findRom(name);
	int handle = 1;
	while (handle <= MAX_CONSOLES && consoles[handle]) {
		++handle;
	}
	struct mCore* core = rom && handle <= MAX_CONSOLES ? GBCoreCreate() : NULL;
	if (core) {
		core->init(core);
		mCoreInitConfig(core, NULL);
		if (!core->loadROM(core, VFileMemChunk(rom->data, rom->size))) {
			core->deinit(core);
			core = NULL;
		}
	}
	if (!core) {
		(*env)->ReleaseStringUTFChars(env, jname, name);
		return 0;
	}
	struct Console* c = calloc(1, sizeof(*c));
	c->core = core;
	c->gb = core->board;
	c->romName = strdup(name);
	c->offset = offset;
	c->model = GB_MODEL_AUTODETECT;
	core->setVideoBuffer(core, c->video, GB_VIDEO_HORIZONTAL_PIXELS);
	c->gb->video.sgbBorders = false; // keeps the picture 160x144 on a Super Game Boy
	c->cable.writeSB = cableWriteSB;
	c->cable.writeSC = cableWriteSC;
	GBPrinterCreate(&c->printer);
	c->printer.print = onPrint;
	initPeripherals(c);
	core->reset(core);
	(*env)->ReleaseStringUTFChars(env, jname, name);

	// On equal offsets the new console runs first.
	int i = 0;
	while (i < count && order[i]->offset < offset) {
		++i;
	}
	memmove(&order[i + 1], &order[i], (count - i) * sizeof(*order));
	order[i] = c;
	++count;
	consoles[handle] = c;
	relink();
	return handle;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Link_nativeCloseConsole(JNIEnv* env, jobject link, jobject console) {
	struct Console* c = getConsole(env, console);
	int i = 0;
	while (order[i] != c) {
		++i;
	}
	memmove(&order[i], &order[i + 1], (count - i - 1) * sizeof(*order));
	--count;
	for (i = 1; consoles[i] != c; ++i);
	consoles[i] = NULL;
	relink();
	GBSIOSetDriver(&c->gb->sio, NULL);
	if (c->screenRef) {
		(*env)->DeleteGlobalRef(env, c->screenRef);
	}
	c->core->deinit(c->core);
	free(c->romName);
	free(c->bios);
	free(c);
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Link_runFrame(JNIEnv* env, jobject link, jboolean lagging) {
	for (int i = 0; i < count; ++i) {
		struct Console* c = order[i];
		// Key mask bits Right, Left, Up, Down, A, B, Select, Start become mGBA's A, B, Select, Start, Right, Left, Up, Down.
		c->core->setKeys(c->core, ((c->keys >> 4) & 0xF) | ((c->keys & 0xF) << 4));
		c->core->runFrame(c->core);
		if (!lagging && c->screen) {
			for (int p = 0; p < GB_VIDEO_HORIZONTAL_PIXELS * GB_VIDEO_VERTICAL_PIXELS; ++p) {
				color_t color = c->video[p];
				c->screen[p] = ((color & 0xF8) << 8) | ((color >> 5) & 0x7E0) | ((color >> 19) & 0x1F);
			}
		}
	}
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Link_getPrintingHeight(JNIEnv* env, jobject link) {
	return printingHeight;
}

JNIEXPORT void JNICALL Java_com_zalvevik_gbc_Link_getPrinting(JNIEnv* env, jobject link, jobject bitmap) {
	// Bitmap.copyPixelsFromBuffer reads the RGB565 pixels in native byte order.
	jobject buffer = (*env)->NewDirectByteBuffer(env, printing, 160 * 2 * printingHeight);
	jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
	jmethodID copy = (*env)->GetMethodID(env, bitmapClass, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V");
	(*env)->CallVoidMethod(env, bitmap, copy, buffer);
}

JNIEXPORT jint JNICALL Java_com_zalvevik_gbc_Link_patchRom(JNIEnv* env, jclass link, jstring jrom, jstring jpatch) {
	const char* romPath = (*env)->GetStringUTFChars(env, jrom, NULL);
	const char* patchPath = (*env)->GetStringUTFChars(env, jpatch, NULL);
	size_t size;
	uint8_t* data = readFile(romPath, &size);
	uint8_t* patched = data ? applyIps(patchPath, data, &size) : NULL;
	FILE* f = patched ? fopen(romPath, "wb") : NULL;
	int result = f && fwrite(patched, 1, size, f) == size ? 0 : -1;
	if (f && fclose(f)) {
		result = -1;
	}
	free(data);
	free(patched);
	(*env)->ReleaseStringUTFChars(env, jrom, romPath);
	(*env)->ReleaseStringUTFChars(env, jpatch, patchPath);
	return result;
}
