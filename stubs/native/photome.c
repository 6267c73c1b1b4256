/*
 * photome: a plain stand-in for the native photo engine behind NativeFunc
 * (com.prinotra.android.PhotoME). It is not that engine. It keeps the photo buffers and the
 * step history as the Java callers use them, and each operation changes the pixels in a simple,
 * visible way that depends on its arguments. Only the methods the app calls are here.
 *
 * Buffers (the first argument of set/getPhotoRowPixels): 0 the original, 1 the committed photo,
 * 2 the working result of the open tool. A quick-bar operation keeps the old image in 2 and
 * writes its result to 1. Pixels are Java ARGB ints (0xAARRGGBB, not premultiplied). Masks are
 * the bytes of an ALPHA_8 bitmap the size of the photo (row stride = length / height).
 *
 * Plain C99 with no libm, so it builds with gcc -shared -fPIC and no -lm.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_prinotra_android_PhotoME_NativeFunc_##name

typedef uint32_t px;

static int W, H;
static px *buf[3];
static unsigned char *sel;		/* quick selection, a weight 0..255 a pixel; NULL for none */
static int debugMode;

#define MAX_STEPS 8
static px *hist[MAX_STEPS + 1];	/* snapshots of buffer 2; hist[0] is the state before the first step */
static int histCount, histPos;

/* ---------------------------------------------------------------------------------------------
 * pixels
 */
#define CA(p) ((int)((p) >> 24))
#define CR(p) ((int)(((p) >> 16) & 0xff))
#define CG(p) ((int)(((p) >> 8) & 0xff))
#define CB(p) ((int)((p) & 0xff))

static int clampi(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

static px pack(int a, int r, int g, int b)
{
	return ((px)clampi(a, 0, 255) << 24) | ((px)clampi(r, 0, 255) << 16) |
		((px)clampi(g, 0, 255) << 8) | (px)clampi(b, 0, 255);
}

static int gray(px p)
{
	return (CR(p) * 77 + CG(p) * 150 + CB(p) * 29) >> 8;
}

/* a towards b by w/255 */
static px mix(px a, px b, int w)
{
	if (w <= 0) return a;
	if (w >= 255) return b;
	return pack(CA(a) + (CA(b) - CA(a)) * w / 255, CR(a) + (CR(b) - CR(a)) * w / 255,
		CG(a) + (CG(b) - CG(a)) * w / 255, CB(a) + (CB(b) - CB(a)) * w / 255);
}

/* each colour channel moved towards 255 by f/256 (negative f darkens) */
static px lighten(px p, int f)
{
	if (f >= 0)
		return pack(CA(p), CR(p) + (255 - CR(p)) * f / 256, CG(p) + (255 - CG(p)) * f / 256,
			CB(p) + (255 - CB(p)) * f / 256);
	return pack(CA(p), CR(p) * (256 + f) / 256, CG(p) * (256 + f) / 256, CB(p) * (256 + f) / 256);
}

/* saturation times s/256 */
static px saturate(px p, int s)
{
	int l = gray(p);
	return pack(CA(p), l + (CR(p) - l) * s / 256, l + (CG(p) - l) * s / 256, l + (CB(p) - l) * s / 256);
}

static px *dup(const px *src)
{
	px *p = malloc((size_t)W * H * sizeof(px));
	if (p) memcpy(p, src, (size_t)W * H * sizeof(px));
	return p;
}

static void copyBuf(int dst, int src)
{
	memcpy(buf[dst], buf[src], (size_t)W * H * sizeof(px));
}

static px sample(const px *img, int w, int h, float x, float y, int bilinear)
{
	int x0, y0, fx, fy;
	px a, b, c, d;

	if (x < 0) x = 0;
	if (y < 0) y = 0;
	if (x > w - 1) x = (float)(w - 1);
	if (y > h - 1) y = (float)(h - 1);
	if (!bilinear)
		return img[(int)(y + 0.5f) * w + (int)(x + 0.5f)];
	x0 = (int)x;
	y0 = (int)y;
	fx = (int)((x - x0) * 255);
	fy = (int)((y - y0) * 255);
	a = img[y0 * w + x0];
	b = img[y0 * w + (x0 + 1 < w ? x0 + 1 : x0)];
	c = img[(y0 + 1 < h ? y0 + 1 : y0) * w + x0];
	d = img[(y0 + 1 < h ? y0 + 1 : y0) * w + (x0 + 1 < w ? x0 + 1 : x0)];
	return mix(mix(a, b, fx), mix(c, d, fx), fy);
}

/* ---------------------------------------------------------------------------------------------
 * blur: a box blur of radius r, horizontal then vertical, edges repeated
 */
static void blurLine(const px *src, px *dst, int n, int step, int r)
{
	int sa = 0, sr = 0, sg = 0, sb = 0, k, i, d = 2 * r + 1;
	px p;

	for (k = -r; k <= r; k++) {
		p = src[clampi(k, 0, n - 1) * step];
		sa += CA(p); sr += CR(p); sg += CG(p); sb += CB(p);
	}
	for (i = 0; i < n; i++) {
		dst[i * step] = pack(sa / d, sr / d, sg / d, sb / d);
		p = src[clampi(i - r, 0, n - 1) * step];
		sa -= CA(p); sr -= CR(p); sg -= CG(p); sb -= CB(p);
		p = src[clampi(i + r + 1, 0, n - 1) * step];
		sa += CA(p); sr += CR(p); sg += CG(p); sb += CB(p);
	}
}

static void boxBlur(px *img, int w, int h, int r)
{
	px *tmp;
	int i;

	r = clampi(r, 0, 200);
	if (r < 1 || w < 1 || h < 1 || !(tmp = malloc((size_t)w * h * sizeof(px))))
		return;
	for (i = 0; i < h; i++)
		blurLine(img + (size_t)i * w, tmp + (size_t)i * w, w, 1, r);
	for (i = 0; i < w; i++)
		blurLine(tmp + i, img + i, h, w, r);
	free(tmp);
}

/* ---------------------------------------------------------------------------------------------
 * history of buffer 2 (the slim steps)
 */
static void clearHistory(void)
{
	int i;
	for (i = 0; i < histCount; i++)
		free(hist[i]);
	histCount = histPos = 0;
}

static void pushHistory(void)
{
	px *snap = dup(buf[2]);
	int i;

	if (!snap) return;
	for (i = histPos + 1; i < histCount; i++)	/* a new step drops the redo steps */
		free(hist[i]);
	histCount = histCount ? histPos + 1 : 0;
	if (histCount == MAX_STEPS + 1) {
		free(hist[0]);
		memmove(hist, hist + 1, MAX_STEPS * sizeof(px *));
		histCount--;
	}
	hist[histCount++] = snap;
	histPos = histCount - 1;
}

/* ---------------------------------------------------------------------------------------------
 * masks and the selection
 */
static void dropSelect(void)
{
	free(sel);
	sel = NULL;
}

/* the mask bytes as W*H weights, or NULL when the array is shorter than the photo */
static unsigned char *maskWeights(JNIEnv *env, jbyteArray jmask)
{
	jsize len = jmask ? (*env)->GetArrayLength(env, jmask) : 0;
	unsigned char *m;
	jbyte *b;
	int x, y, stride;

	if (!buf[0] || len < W * H)
		return NULL;
	stride = len / H;
	m = malloc((size_t)W * H);
	b = (*env)->GetByteArrayElements(env, jmask, NULL);
	if (m && b)
		for (y = 0; y < H; y++)
			for (x = 0; x < W; x++)
				m[y * W + x] = (unsigned char)b[y * stride + x];
	if (b) (*env)->ReleaseByteArrayElements(env, jmask, b, JNI_ABORT);
	if (!b) { free(m); m = NULL; }
	return m;
}

/*
 * A selection from image points: shape 0 a rect and 1 an oval in the points' bounds, 2 a polygon.
 * inside != 0 selects the shape, 0 the part outside it. With a radius, the mask holds the blurred
 * outline and gives the soft edge.
 */
static unsigned char *buildShape(JNIEnv *env, jfloatArray jpts, int n, int shape, int inside,
		jbyteArray jmask, int radius)
{
	jsize len = jpts ? (*env)->GetArrayLength(env, jpts) : 0;
	unsigned char *m, *edge;
	float *p, *xs, x0, y0, x1, y1, cx, cy, rx, ry, fy, dx, dy;
	int i, j, k, x, y, np, nx;

	if (n > len) n = len;
	if (n < 2 || !buf[0]) return NULL;
	p = malloc(n * sizeof(float));
	xs = malloc(n * sizeof(float));
	m = calloc((size_t)W * H, 1);
	if (!p || !xs || !m) { free(p); free(xs); free(m); return NULL; }
	(*env)->GetFloatArrayRegion(env, jpts, 0, n, p);
	np = n / 2;

	if (shape == 0 || shape == 1) {
		x0 = x1 = p[0];
		y0 = y1 = p[1];
		for (i = 1; i < np; i++) {
			if (p[2 * i] < x0) x0 = p[2 * i];
			if (p[2 * i] > x1) x1 = p[2 * i];
			if (p[2 * i + 1] < y0) y0 = p[2 * i + 1];
			if (p[2 * i + 1] > y1) y1 = p[2 * i + 1];
		}
		cx = (x0 + x1) / 2; cy = (y0 + y1) / 2;
		rx = (x1 - x0) / 2; ry = (y1 - y0) / 2;
		for (y = clampi((int)y0 - 1, 0, H); y < clampi((int)y1 + 1, 0, H); y++)
			for (x = clampi((int)x0 - 1, 0, W); x < clampi((int)x1 + 1, 0, W); x++) {
				dx = x + 0.5f - cx;
				dy = y + 0.5f - cy;
				if (shape == 0 ? (dx >= -rx && dx <= rx && dy >= -ry && dy <= ry)
						: (rx > 0 && ry > 0 && (dx * dx) / (rx * rx) + (dy * dy) / (ry * ry) <= 1))
					m[y * W + x] = 255;
			}
	} else {
		/* even-odd scanlines through the pixel centres */
		for (y = 0; y < H; y++) {
			fy = y + 0.5f;
			nx = 0;
			for (i = 0; i < np; i++) {
				j = (i + 1) % np;
				if ((p[2 * i + 1] <= fy) != (p[2 * j + 1] <= fy))
					xs[nx++] = p[2 * i] + (fy - p[2 * i + 1]) * (p[2 * j] - p[2 * i]) / (p[2 * j + 1] - p[2 * i + 1]);
			}
			for (i = 1; i < nx; i++)
				for (k = i; k > 0 && xs[k - 1] > xs[k]; k--) {
					dx = xs[k]; xs[k] = xs[k - 1]; xs[k - 1] = dx;
				}
			for (i = 0; i + 1 < nx; i += 2)
				for (x = clampi((int)xs[i] - 1, 0, W); x < clampi((int)xs[i + 1] + 1, 0, W); x++)
					if (x + 0.5f >= xs[i] && x + 0.5f <= xs[i + 1])
						m[y * W + x] = 255;
		}
	}

	if (radius > 0 && (edge = maskWeights(env, jmask)) != NULL) {
		for (i = 0; i < W * H; i++)
			m[i] = m[i] ? 255 - edge[i] / 2 : edge[i] / 2;
		free(edge);
	}
	if (!inside)
		for (i = 0; i < W * H; i++)
			m[i] = 255 - m[i];
	free(p);
	free(xs);
	return m;
}

/* a quick-bar operation: the old image goes to 2, the result is written to 1 */
static void quickBegin(void)
{
	copyBuf(2, 1);
}

/* buffer 1 towards v by w, and by the selection when there is one */
static void quickPut(int i, px v, int w)
{
	if (sel) w = w * sel[i] / 255;
	buf[1][i] = mix(buf[1][i], v, w);
}

/* ---------------------------------------------------------------------------------------------
 * effects on a whole image (in place)
 */
static void posterize(px *img, int n, int levels)
{
	int i, s = 255 / (levels - 1);
	for (i = 0; i < n; i++)
		img[i] = pack(CA(img[i]), (CR(img[i]) + s / 2) / s * s, (CG(img[i]) + s / 2) / s * s,
			(CB(img[i]) + s / 2) / s * s);
}

/* gradient strength of the grey image at each pixel */
static int *edges(const px *img, int w, int h)
{
	int *e = malloc((size_t)w * h * sizeof(int)), x, y;
	if (!e) return NULL;
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			e[y * w + x] = abs(gray(img[y * w + clampi(x + 1, 0, w - 1)]) - gray(img[y * w + clampi(x - 1, 0, w - 1)]))
				+ abs(gray(img[clampi(y + 1, 0, h - 1) * w + x]) - gray(img[clampi(y - 1, 0, h - 1) * w + x]));
	return e;
}

static void pixelate(px *img, int w, int h, int size)
{
	int bx, by, x, y, n, sa, sr, sg, sb;
	px p;

	if (size < 2) return;
	for (by = 0; by < h; by += size)
		for (bx = 0; bx < w; bx += size) {
			n = sa = sr = sg = sb = 0;
			for (y = by; y < by + size && y < h; y++)
				for (x = bx; x < bx + size && x < w; x++, n++) {
					p = img[y * w + x];
					sa += CA(p); sr += CR(p); sg += CG(p); sb += CB(p);
				}
			p = pack(sa / n, sr / n, sg / n, sb / n);
			for (y = by; y < by + size && y < h; y++)
				for (x = bx; x < bx + size && x < w; x++)
					img[y * w + x] = p;
		}
}

static void sharpen(px *img, int w, int h)
{
	px *b = malloc((size_t)w * h * sizeof(px));
	int i;

	if (!b) return;
	memcpy(b, img, (size_t)w * h * sizeof(px));
	boxBlur(b, w, h, 2);
	for (i = 0; i < w * h; i++)
		img[i] = pack(CA(img[i]), 2 * CR(img[i]) - CR(b[i]), 2 * CG(img[i]) - CG(b[i]), 2 * CB(img[i]) - CB(b[i]));
	free(b);
}

/* the effect tools 71..79, strength 0..20; the item picks the blur's strength */
static void photoEffect(px *img, int w, int h, int tool, int item, int strength)
{
	int n = w * h, i, x, y, d, *e;
	unsigned int seed = 12345;
	px *src;

	switch (tool) {
	case 71:	/* sketch: dark grey strokes on white */
	case 72:	/* cartoon: flat colours with dark outlines */
		if (!(e = edges(img, w, h))) return;
		if (tool == 72)
			posterize(img, n, clampi(8 - strength / 4, 2, 8));
		for (i = 0; i < n; i++) {
			d = e[i] * (2 + strength) / 4;
			img[i] = tool == 71 ? pack(CA(img[i]), 255 - d, 255 - d, 255 - d)
				: (d > 96 ? pack(CA(img[i]), 0, 0, 0) : img[i]);
		}
		free(e);
		break;
	case 73:	/* blur */
		boxBlur(img, w, h, (1 + strength) * (1 + clampi(item, 0, 3)));
		break;
	case 74:	/* pixelate */
		pixelate(img, w, h, 2 + 2 * strength);
		break;
	case 75:	/* oil: smoothed and flattened */
		boxBlur(img, w, h, 1 + strength / 5);
		posterize(img, n, 6);
		break;
	case 76:	/* diffuse: each pixel from a random neighbour */
	case 77:	/* displace: rows shifted along a triangle wave */
		if (!(src = malloc((size_t)n * sizeof(px)))) return;
		memcpy(src, img, (size_t)n * sizeof(px));
		d = 1 + strength;
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				if (tool == 76) {
					seed = seed * 1103515245u + 12345u;
					img[y * w + x] = src[clampi(y + (int)((seed >> 8) % (2 * d + 1)) - d, 0, h - 1) * w
						+ clampi(x + (int)((seed >> 20) % (2 * d + 1)) - d, 0, w - 1)];
				} else {
					i = abs(y % 32 - 16) - 8;	/* -8..8 */
					img[y * w + x] = src[y * w + clampi(x + i * d / 8, 0, w - 1)];
				}
			}
		free(src);
		break;
	case 78:	/* emboss: grey relief */
		if (!(src = malloc((size_t)n * sizeof(px)))) return;
		memcpy(src, img, (size_t)n * sizeof(px));
		for (y = 0; y < h; y++)
			for (x = 0; x < w; x++) {
				d = 128 + (gray(src[clampi(y + 1, 0, h - 1) * w + clampi(x + 1, 0, w - 1)])
					- gray(src[clampi(y - 1, 0, h - 1) * w + clampi(x - 1, 0, w - 1)])) * (5 + strength) / 5;
				img[y * w + x] = pack(CA(src[y * w + x]), d, d, d);
			}
		free(src);
		break;
	case 79:	/* segment: few colours */
		posterize(img, n, clampi(12 - strength / 2, 2, 12));
		break;
	}
}

/* the colour filters (Lomo tool 55): 0 sepia, 1 grey, 2 warm, 3 cool, 4 vivid with a dark rim */
static px filterPixel(px p, int kind, int x, int y)
{
	int r = CR(p), g = CG(p), b = CB(p), l = gray(p), dx, dy;

	switch (kind) {
	case 0: return pack(CA(p), (r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000,
			(r * 272 + g * 534 + b * 131) / 1000);
	case 1: return pack(CA(p), l, l, l);
	case 2: return pack(CA(p), r + 40, g + 10, b - 40);
	case 3: return pack(CA(p), r - 40, g, b + 40);
	default:
		dx = (x - W / 2) * 256 / (W / 2 + 1);
		dy = (y - H / 2) * 256 / (H / 2 + 1);
		return lighten(saturate(p, 360), -clampi((dx * dx + dy * dy) / 512, 0, 200));
	}
}

/* a copy of buffer 1 with the quick or skin brush effect applied everywhere */
static px *brushEffect(int kind)
{
	px *fx = dup(buf[1]);
	int i;

	if (!fx) return NULL;
	switch (kind) {
	case 1: boxBlur(fx, W, H, 3); break;					/* blur / smooth skin */
	case 2: sharpen(fx, W, H); break;					/* sharpen */
	case 3: boxBlur(fx, W, H, 2);						/* skin retouch */
		for (i = 0; i < W * H; i++) fx[i] = lighten(fx[i], 30);
		break;
	case 4: for (i = 0; i < W * H; i++) fx[i] = saturate(lighten(fx[i], 90), 100); break;	/* whiten */
	case 5: for (i = 0; i < W * H; i++) fx[i] = filterPixel(fx[i], 2, 0, 0); break;		/* warm */
	}
	return fx;
}

/* ---------------------------------------------------------------------------------------------
 * curves: pairs (x, y) in 0..255, joined by straight lines
 */
static void buildLut(const float *pts, int n, unsigned char *lut)
{
	float xs[64], ys[64], t;
	int i, k, v;

	n = n > 64 ? 64 : n;
	for (i = 0; i < n; i++) {
		xs[i] = pts[2 * i];
		ys[i] = pts[2 * i + 1];
		for (k = i; k > 0 && xs[k - 1] > xs[k]; k--) {
			t = xs[k]; xs[k] = xs[k - 1]; xs[k - 1] = t;
			t = ys[k]; ys[k] = ys[k - 1]; ys[k - 1] = t;
		}
	}
	for (v = 0; v < 256; v++) {
		if (n == 0) { lut[v] = (unsigned char)v; continue; }
		for (k = 0; k < n && xs[k] < v; k++)
			;
		if (k == 0) t = ys[0];
		else if (k == n) t = ys[n - 1];
		else t = ys[k - 1] + (ys[k] - ys[k - 1]) * (v - xs[k - 1]) / (xs[k] - xs[k - 1]);
		lut[v] = (unsigned char)clampi((int)(t + 0.5f), 0, 255);
	}
}

/* =============================================================================================
 * JNI: buffers
 */
JNIEXPORT jint FN(init)(JNIEnv *env, jclass cls, jint width, jint height)
{
	int i, fresh = !buf[0] || width != W || height != H;

	clearHistory();
	dropSelect();
	if (fresh) {
		for (i = 0; i < 3; i++) {
			free(buf[i]);
			buf[i] = NULL;
		}
		W = H = 0;
		if (width <= 0 || height <= 0)
			return 0;
		for (i = 0; i < 3; i++)
			if (!(buf[i] = calloc((size_t)width * height, sizeof(px)))) {
				while (i >= 0) { free(buf[i]); buf[i--] = NULL; }
				return 0;
			}
		W = width;
		H = height;
	} else {
		for (i = 0; i < 3; i++)
			memset(buf[i], 0, (size_t)W * H * sizeof(px));
	}
	return fresh ? 1 : 0;
}

JNIEXPORT void FN(setDebugMode)(JNIEnv *env, jclass cls, jint value)
{
	debugMode = value;
}

/* (buffer, row, pixels); a row written to buffer 0 seeds 1 and 2 too */
JNIEXPORT void FN(setPhotoRowPixels)(JNIEnv *env, jclass cls, jint b, jint y, jintArray pixels)
{
	int n = pixels ? (*env)->GetArrayLength(env, pixels) : 0, i;

	if (b < 0 || b > 2 || !buf[0] || y < 0 || y >= H) return;
	(*env)->GetIntArrayRegion(env, pixels, 0, n < W ? n : W, (jint *)(buf[b] + (size_t)y * W));
	if (b == 0)
		for (i = 1; i < 3; i++)
			memcpy(buf[i] + (size_t)y * W, buf[0] + (size_t)y * W, W * sizeof(px));
}

JNIEXPORT void FN(getPhotoRowPixels)(JNIEnv *env, jclass cls, jint b, jint y, jintArray pixels)
{
	int n = pixels ? (*env)->GetArrayLength(env, pixels) : 0;

	if (b < 0 || b > 2 || !buf[0] || y < 0 || y >= H) return;
	(*env)->SetIntArrayRegion(env, pixels, 0, n < W ? n : W, (const jint *)(buf[b] + (size_t)y * W));
}

/* Restore: back to the original */
JNIEXPORT void FN(resetEditor)(JNIEnv *env, jclass cls)
{
	if (!buf[0]) return;
	copyBuf(1, 0);
	copyBuf(2, 0);
	clearHistory();
	dropSelect();
}

JNIEXPORT void FN(startEditor)(JNIEnv *env, jclass cls, jint tool)
{
	if (!buf[0]) return;
	copyBuf(2, 1);
	clearHistory();
}

/* 1 commits the working result, 0 drops it */
JNIEXPORT void FN(endEditor)(JNIEnv *env, jclass cls, jint commit)
{
	if (!buf[0]) return;
	if (commit) copyBuf(1, 2);
	else copyBuf(2, 1);
	clearHistory();
}

JNIEXPORT void FN(reloadPhoto)(JNIEnv *env, jclass cls)
{
	if (buf[0]) copyBuf(2, 1);
}

/* (first row, last row): those rows of 2 from 1 */
JNIEXPORT void FN(reloadArea)(JNIEnv *env, jclass cls, jint from, jint to)
{
	from = clampi(from, 0, H);
	to = clampi(to + 1, 0, H);
	if (buf[0] && to > from)
		memcpy(buf[2] + (size_t)from * W, buf[1] + (size_t)from * W, (size_t)(to - from) * W * sizeof(px));
}

/* the working result inside the selection, the committed photo outside it */
JNIEXPORT void FN(mergeWithSelect)(JNIEnv *env, jclass cls)
{
	int i;
	if (buf[0] && sel)
		for (i = 0; i < W * H; i++)
			buf[2][i] = mix(buf[1][i], buf[2][i], sel[i]);
}

JNIEXPORT jint FN(undoStep)(JNIEnv *env, jclass cls)
{
	if (histPos <= 0) return 0;
	memcpy(buf[2], hist[--histPos], (size_t)W * H * sizeof(px));
	return histPos;
}

JNIEXPORT jint FN(redoStep)(JNIEnv *env, jclass cls)
{
	if (histPos >= histCount - 1) return 0;
	memcpy(buf[2], hist[++histPos], (size_t)W * H * sizeof(px));
	return histCount - 1 - histPos;
}

/* =============================================================================================
 * JNI: tools of the editor (into buffer 2)
 */

/* the collage's background blur, in place */
JNIEXPORT void FN(blurFilter)(JNIEnv *env, jclass cls, jintArray pixels, jint w, jint h, jdouble degree)
{
	jint *p;

	if (!pixels || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, pixels) < w * h) return;
	if (!(p = (*env)->GetIntArrayElements(env, pixels, NULL))) return;
	boxBlur((px *)p, w, h, (int)(degree + 0.5));
	boxBlur((px *)p, w, h, (int)(degree + 0.5));
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

/* (left, top, right, bottom, strength 0..4.5, smooth): the middle of the ellipse grows */
JNIEXPORT void FN(skewEye)(JNIEnv *env, jclass cls, jint l, jint t, jint r, jint b, jfloat strength, jint smooth)
{
	float cx = (l + r) / 2.0f, cy = (t + b) / 2.0f, rx = (r - l) / 2.0f, ry = (b - t) / 2.0f;
	float k = strength / 9.0f, nx, ny, d2, s;
	int x, y;
	px *src;

	if (!buf[0] || rx < 1 || ry < 1 || !(src = dup(buf[2]))) return;
	k = k < 0 ? 0 : (k > 0.5f ? 0.5f : k);
	for (y = clampi(t, 0, H); y < clampi(b, 0, H); y++)
		for (x = clampi(l, 0, W); x < clampi(r, 0, W); x++) {
			nx = (x - cx) / rx;
			ny = (y - cy) / ry;
			d2 = nx * nx + ny * ny;
			if (d2 >= 1) continue;
			s = 1 - k * (1 - d2);
			buf[2][y * W + x] = sample(src, W, H, cx + (x - cx) * s, cy + (y - cy) * s, smooth);
		}
	free(src);
}

/*
 * (left, top, right, bottom, direction, strength, factor): the middle of the rect is pushed
 * left (0), right (1), up (2) or down (3), the most in its centre. A factor other than 0 samples
 * smoothly. Each call is a step of the history.
 */
JNIEXPORT void FN(skewSlim)(JNIEnv *env, jclass cls, jint l, jint t, jint r, jint b, jint type, jfloat strength, jint smooth)
{
	float cx = (l + r) / 2.0f, cy = (t + b) / 2.0f, rx = (r - l) / 2.0f, ry = (b - t) / 2.0f;
	float ext, d, nx, ny, bump, dx = 0, dy = 0;
	int x, y;
	px *src;

	if (!buf[0] || rx < 1 || ry < 1 || type < 0 || type > 3) return;
	ext = type < 2 ? 2 * rx : 2 * ry;
	d = strength * ext / 32;
	if (d > ext / 5) d = ext / 5;
	if (type == 0) dx = -d;
	else if (type == 1) dx = d;
	else if (type == 2) dy = -d;
	else dy = d;
	if (histCount == 0) pushHistory();
	if (!(src = dup(buf[2]))) return;
	for (y = clampi(t, 0, H); y < clampi(b, 0, H); y++)
		for (x = clampi(l, 0, W); x < clampi(r, 0, W); x++) {
			nx = (x - cx) / rx;
			ny = (y - cy) / ry;
			bump = (1 - nx * nx) * (1 - ny * ny);
			if (bump <= 0) continue;
			buf[2][y * W + x] = sample(src, W, H, x - dx * bump, y - dy * bump, smooth);
		}
	free(src);
	pushHistory();
}

/* (x, y, passes, radius, strength 0..255): the spot is smoothed, the most in its centre */
JNIEXPORT void FN(procBrushAcne)(JNIEnv *env, jclass cls, jint px0, jint py0, jint passes, jint radius, jint strength)
{
	int br = radius / 3 + 1, x0 = clampi(px0 - radius - br, 0, W), y0 = clampi(py0 - radius - br, 0, H);
	int x1 = clampi(px0 + radius + br + 1, 0, W), y1 = clampi(py0 + radius + br + 1, 0, H);
	int w = x1 - x0, h = y1 - y0, x, y, i, d2, r2 = radius * radius;
	px *crop;

	if (!buf[0] || radius <= 0 || w <= 0 || h <= 0 || !(crop = malloc((size_t)w * h * sizeof(px)))) return;
	for (y = 0; y < h; y++)
		memcpy(crop + y * w, buf[2] + (size_t)(y0 + y) * W + x0, w * sizeof(px));
	for (i = 0; i < clampi(passes, 1, 4); i++)
		boxBlur(crop, w, h, br);
	for (y = y0; y < y1; y++)
		for (x = x0; x < x1; x++) {
			d2 = (x - px0) * (x - px0) + (y - py0) * (y - py0);
			if (d2 < r2)
				buf[2][y * W + x] = mix(buf[2][y * W + x], crop[(y - y0) * w + x - x0],
					clampi(strength, 0, 255) * (r2 - d2) / r2);
		}
	free(crop);
}

/* (mask, brush type 1..4, faces): 2 is 1 with the brush effect where the mask is set */
JNIEXPORT void FN(procBrushSkin)(JNIEnv *env, jclass cls, jbyteArray mask, jint type, jint faces)
{
	static const int kind[] = { 1, 1, 4, 3, 5 };	/* smooth, whiten teeth, retouch, warm */
	unsigned char *m;
	px *fx;
	int i;

	if (!buf[0]) return;
	copyBuf(2, 1);
	if (!(m = maskWeights(env, mask))) return;
	if ((fx = brushEffect(kind[clampi(type, 0, 4)])) != NULL)
		for (i = 0; i < W * H; i++)
			buf[2][i] = mix(buf[1][i], fx[i], m[i]);
	free(fx);
	free(m);
}

/* (points, floats a channel after the first, floats a channel): RGB (3) or master + RGB (4) */
JNIEXPORT void FN(procCurve)(JNIEnv *env, jclass cls, jfloatArray curve, jint channels, jint perChannel)
{
	unsigned char lut[4][256];
	float *p;
	int c, i, n = curve ? (*env)->GetArrayLength(env, curve) : 0;
	px q;

	if (!buf[0] || (channels != 3 && channels != 4) || perChannel < 0 || channels * perChannel > n) return;
	if (!(p = malloc((n + 1) * sizeof(float)))) return;
	(*env)->GetFloatArrayRegion(env, curve, 0, n, p);
	buildLut(p, channels == 4 ? perChannel / 2 : 0, lut[0]);
	for (c = 1; c < 4; c++)
		buildLut(p + (c - 4 + channels) * perChannel, perChannel / 2, lut[c]);
	for (i = 0; i < W * H; i++) {
		q = buf[2][i];
		buf[2][i] = pack(CA(q), lut[1][lut[0][CR(q)]], lut[2][lut[0][CG(q)]], lut[3][lut[0][CB(q)]]);
	}
	free(p);
}

/* (tool 71..79, item, slider 0..20) */
JNIEXPORT void FN(procPhotoEffect)(JNIEnv *env, jclass cls, jint tool, jint item, jint strength)
{
	if (buf[0]) photoEffect(buf[2], W, H, tool, item, clampi(strength, 0, 20));
}

/* (item, slider 0..20): the item's colour filter at slider/20; 0 (the filter tool has no slider) is the whole filter */
JNIEXPORT void FN(procPhotoFilter)(JNIEnv *env, jclass cls, jint item, jint opacity)
{
	int x, y, w = opacity <= 0 ? 255 : clampi(opacity, 0, 20) * 255 / 20;

	if (!buf[0]) return;
	for (y = 0; y < H; y++)
		for (x = 0; x < W; x++)
			buf[2][y * W + x] = mix(buf[2][y * W + x], filterPixel(buf[2][y * W + x], (item < 0 ? 0 : item) % 5, x, y), w);
}

/* (item, slider 0..20): lighter the higher both are */
JNIEXPORT void FN(procBeautyBrighten)(JNIEnv *env, jclass cls, jint item, jint level)
{
	int i, f = clampi(level, 0, 20) * (64 + 24 * clampi(item, 0, 8)) / 20;

	if (buf[0])
		for (i = 0; i < W * H; i++)
			buf[2][i] = lighten(buf[2][i], f);
}

/* (item, slider 0..20): a blur of radius 2 + item, mixed in at slider/20 */
JNIEXPORT void FN(procBeautySmooth)(JNIEnv *env, jclass cls, jint item, jint level)
{
	px *b;
	int i, w = clampi(level, 0, 20) * 255 / 20;

	if (!buf[0] || !(b = dup(buf[2]))) return;
	boxBlur(b, W, H, 2 + clampi(item, 0, 8));
	for (i = 0; i < W * H; i++)
		buf[2][i] = mix(buf[2][i], b[i], w);
	free(b);
}

/* 2 is 1, smoothed by a blur of radius smooth and saturated by satur/10, inside the rect */
static void retouch(double smooth, double satur, int l, int t, int r, int b)
{
	px *s;
	int x, y, sat = 256 + (int)(satur * 25.6);

	copyBuf(2, 1);
	if (!(s = dup(buf[1]))) return;
	boxBlur(s, W, H, (int)(smooth + 0.5));
	for (y = clampi(t, 0, H); y < clampi(b, 0, H); y++)
		for (x = clampi(l, 0, W); x < clampi(r, 0, W); x++)
			buf[2][y * W + x] = saturate(mix(buf[1][y * W + x], s[y * W + x], 128), sat);
	free(s);
}

JNIEXPORT void FN(procAutoRetouch)(JNIEnv *env, jclass cls, jdouble smooth, jdouble satur)
{
	if (buf[0]) retouch(smooth, satur, 0, 0, W, H);
}

JNIEXPORT void FN(procAutoRetouchFace)(JNIEnv *env, jclass cls, jdouble smooth, jdouble satur, jint l, jint t, jint r, jint b)
{
	if (buf[0]) retouch(smooth, satur, l, t, r, b);
}

/* The stand-in finds no faces: the skin brush then works on the region the user brushes. */
JNIEXPORT jint FN(doDetectFaces)(JNIEnv *env, jclass cls, jobject bitmap)
{
	return 0;
}

/* =============================================================================================
 * JNI: the quick bar (old image to 2, result to 1)
 */
JNIEXPORT void FN(clearSelect)(JNIEnv *env, jclass cls)
{
	dropSelect();
}

/* (points, count, shape, inside, outline mask, feather radius) */
JNIEXPORT void FN(setQuickSelect)(JNIEnv *env, jclass cls, jfloatArray points, jint count, jint shape,
		jint inside, jbyteArray mask, jint radius)
{
	unsigned char *m = buildShape(env, points, count, shape, inside, mask, radius);
	if (m) {
		dropSelect();
		sel = m;
	}
}

/* erasing makes the pixels transparent */
JNIEXPORT void FN(procQckEraseBySelect)(JNIEnv *env, jclass cls, jfloatArray points, jint count, jint shape,
		jint inside, jbyteArray mask, jint radius)
{
	unsigned char *m = buildShape(env, points, count, shape, inside, mask, radius);
	int i;

	if (!m) return;
	quickBegin();
	for (i = 0; i < W * H; i++)
		buf[1][i] = mix(buf[1][i], buf[1][i] & 0xffffff, m[i]);
	free(m);
}

JNIEXPORT void FN(procQckEraseByMask)(JNIEnv *env, jclass cls, jbyteArray mask)
{
	unsigned char *m = maskWeights(env, mask);
	int i;

	if (!m) return;
	quickBegin();
	for (i = 0; i < W * H; i++)
		quickPut(i, buf[1][i] & 0xffffff, m[i]);
	free(m);
}

/* (mask, 1 blur, 2 sharpen, 3 skin retouch) */
JNIEXPORT void FN(procQckEffectByMask)(JNIEnv *env, jclass cls, jbyteArray mask, jint effect)
{
	unsigned char *m;
	px *fx;
	int i;

	if (effect < 1 || effect > 3 || !(m = maskWeights(env, mask))) return;
	quickBegin();
	if ((fx = brushEffect(effect)) != NULL)
		for (i = 0; i < W * H; i++)
			quickPut(i, fx[i], m[i]);
	free(fx);
	free(m);
}

/* (mask, colour, alpha): the colour where the mask is set, at the brush opacity alpha/255 */
JNIEXPORT void FN(procQckDrawByMask)(JNIEnv *env, jclass cls, jbyteArray mask, jint color, jint alpha)
{
	unsigned char *m = maskWeights(env, mask);
	int i;

	if (!m) return;
	quickBegin();
	for (i = 0; i < W * H; i++)
		quickPut(i, (px)color | 0xff000000u, m[i] * clampi(alpha, 0, 255) / 255);
	free(m);
}

/* (x, y, colour): the area of like colours around the point */
JNIEXPORT void FN(procQckFillColor)(JNIEnv *env, jclass cls, jint x, jint y, jint color)
{
	unsigned char *seen;
	int *stack, n = 0, i, nb[4], k;
	px ref, p;

	if (!buf[0] || x < 0 || y < 0 || x >= W || y >= H) return;
	seen = calloc((size_t)W * H, 1);
	stack = malloc((size_t)W * H * sizeof(int));
	if (!seen || !stack) { free(seen); free(stack); return; }
	quickBegin();
	ref = buf[2][y * W + x];
	stack[n++] = y * W + x;
	seen[y * W + x] = 1;
	while (n > 0) {
		i = stack[--n];
		quickPut(i, (px)color, 255);
		nb[0] = i % W > 0 ? i - 1 : -1;
		nb[1] = i % W < W - 1 ? i + 1 : -1;
		nb[2] = i - W;
		nb[3] = i + W < W * H ? i + W : -1;
		for (k = 0; k < 4; k++) {
			if (nb[k] < 0 || seen[nb[k]]) continue;
			p = buf[2][nb[k]];
			if (abs(CR(p) - CR(ref)) <= 32 && abs(CG(p) - CG(ref)) <= 32 && abs(CB(p) - CB(ref)) <= 32
					&& abs(CA(p) - CA(ref)) <= 32) {
				seen[nb[k]] = 1;
				stack[n++] = nb[k];
			}
		}
	}
	free(seen);
	free(stack);
}

/* (source left, source top, target left, target top, size, 0 normal / 1 blend, size*size mask) */
JNIEXPORT void FN(procQckHealRegion)(JNIEnv *env, jclass cls, jint sx, jint sy, jint dx, jint dy, jint size,
		jint type, jbyteArray mask)
{
	jsize len = mask ? (*env)->GetArrayLength(env, mask) : 0;
	jbyte *m;
	px *patch, s, d;
	int x, y;

	if (!buf[0] || size <= 0 || len < size * size) return;
	if (!(patch = malloc((size_t)size * size * sizeof(px)))) return;
	quickBegin();
	for (y = 0; y < size; y++)
		for (x = 0; x < size; x++) {
			s = buf[2][clampi(sy + y, 0, H - 1) * W + clampi(sx + x, 0, W - 1)];
			d = buf[2][clampi(dy + y, 0, H - 1) * W + clampi(dx + x, 0, W - 1)];
			patch[y * size + x] = type == 1 ? mix(d, s, 128) : s;
		}
	boxBlur(patch, size, size, 1);
	if ((m = (*env)->GetByteArrayElements(env, mask, NULL)) != NULL) {
		for (y = clampi(dy, 0, H); y < clampi(dy + size, 0, H); y++)
			for (x = clampi(dx, 0, W); x < clampi(dx + size, 0, W); x++)
				quickPut(y * W + x, patch[(y - dy) * size + x - dx], (unsigned char)m[(y - dy) * size + x - dx]);
		(*env)->ReleaseByteArrayElements(env, mask, m, JNI_ABORT);
	}
	free(patch);
}

/* (dx, dy, 0 move / 1 clone, unused, opacity): the selected pixels go by (dx, dy); a move
 * leaves the place they came from transparent */
JNIEXPORT void FN(procQckCloneWithSelect)(JNIEnv *env, jclass cls, jint dx, jint dy, jint clone, jint unused,
		jint opacity)
{
	int x, y, i, w;

	if (!buf[0] || !sel) return;
	quickBegin();
	if (!clone)
		for (i = 0; i < W * H; i++)
			buf[1][i] = mix(buf[1][i], buf[1][i] & 0xffffff, sel[i]);
	for (y = clampi(-dy, 0, H); y < clampi(H - dy, 0, H); y++)
		for (x = clampi(-dx, 0, W); x < clampi(W - dx, 0, W); x++) {
			i = y * W + x;
			if ((w = sel[i] * clampi(opacity, 0, 255) / 255) > 0)
				buf[1][i + dy * W + dx] = mix(buf[1][i + dy * W + dx], buf[2][i], w);
		}
}
