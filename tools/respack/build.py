#!/usr/bin/env python3
"""Builds src/main/res/raw/respack, the packed resource that libapi/ResMgr reads.

Run: python3 tools/respack/build.py (Python 3, standard library only).
Pack layout, integers little-endian: int32 count; count records of char[32] folder, char[32] name
(UTF-8, NUL-padded), int32 size, int32 offset from the start of the file; then the payloads.
The entries, in this order:
- items.txt: placeholder images drawn here as PNG, one line each: path, size (N or WxH), shape,
  colour, background ("-" for none) and "9" for a nine-patch chunk. A shape is a form (rect, disc,
  diamond, round, heart, star, bar) at a scale ("disc@0.8"), a ring of it ("rect@1-0.9": the form
  at 1 less the form at 0.9), or "hole-" and a form (colour outside it only). "grids" expands to
  one thumbnail per CollageEditor.gridLayouts entry, read from that file.
- data/<folder>/<name>: copied as they are, the curve JSON that EditorHelper.nativeProcCurve reads.
  Each line holds points of four numbers, "x y x y" on a 0-255 scale, of which it reads the first
  two; a "value" line, when not empty, is the master curve that comes before red, green and blue.
Names ending .jpg hold PNG bytes too: BitmapFactory decodes by content, not by name.
The fonts in src/main/assets/fonts are copies of DejaVu fonts (Debian fonts-dejavu-core), Advert.ttf
being DejaVuSerif-Bold.ttf.
"""
import math, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
OUT = os.path.join(ROOT, 'src', 'main', 'res', 'raw', 'respack')
COLLAGE = os.path.join(ROOT, 'src', 'main', 'java', 'com', 'prinotra', 'android', 'PhotoME', 'CollageEditor.java')
CELL_COLOURS = ['#EF5350', '#42A5F5', '#66BB6A', '#FFCA28', '#AB47BC', '#26C6DA', '#FF7043']

def star_form(u, v):
	# the point is inside when it lies on the inner side of the edge of its star point
	ang = (math.atan2(u, -v) + math.pi / 5) % (2 * math.pi / 5) - math.pi / 5
	x, y = math.hypot(u, v) * math.sin(abs(ang)), math.hypot(u, v) * math.cos(ang)
	# edge from the tip (0, 1) to the inner corner at radius 0.4, pi/5 away
	ix, iy = 0.4 * math.sin(math.pi / 5), 0.4 * math.cos(math.pi / 5)
	return x * (iy - 1) - (y - 1) * ix >= 0

FORMS = {
	'rect': lambda u, v: abs(u) <= 1 and abs(v) <= 1,
	'disc': lambda u, v: u * u + v * v <= 1,
	'diamond': lambda u, v: abs(u) + abs(v) <= 1,
	'round': lambda u, v: u ** 4 + v ** 4 <= 1,
	'bar': lambda u, v: abs(u) <= 1 and abs(v) <= 0.4,
	'heart': lambda u, v: ((1.2 * u) ** 2 + (0.1 - 1.2 * v) ** 2 - 1) ** 3 - (1.2 * u) ** 2 * (0.1 - 1.2 * v) ** 3 <= 0,
	'star': star_form,
}

def colour(text):
	if text == '-':
		return (0, 0, 0, 0)
	h = text.lstrip('#')
	a = int(h[:2], 16) if len(h) == 8 else 255
	return (int(h[-6:-4], 16), int(h[-4:-2], 16), int(h[-2:], 16), a)

def shape_test(spec):
	hole = spec.startswith('hole-')
	spec = spec[5:] if hole else spec
	form, _, scales = spec.partition('@')
	outer, _, inner = (scales or '1').partition('-')
	f, outer = FORMS[form], float(outer)
	inside = lambda u, v: f(u / outer, v / outer)
	if inner:
		inner = float(inner)
		ring = inside
		inside = lambda u, v: ring(u, v) and not f(u / inner, v / inner)
	return (lambda u, v: not inside(u, v)) if hole else inside

def draw(w, h, spec, fg, bg):
	test = shape_test(spec)
	rows = []
	for y in range(h):
		row = bytearray()
		v = (y + 0.5) / h * 2 - 1
		for x in range(w):
			row += bytes(fg if test((x + 0.5) / w * 2 - 1, v) else bg)
		rows.append(row)
	return rows

def draw_cells(n, cells, bg):
	# the grid thumbnail: each cell of the layout as a coloured box with a small gap
	rows = [bytearray(bytes(bg) * n) for _ in range(n)]
	for i, (l, t, r, b) in enumerate(cells):
		c = bytes(colour(CELL_COLOURS[i % len(CELL_COLOURS)]))
		for y in range(round(t * n) + 3, round(n - b * n) - 3):
			x0, x1 = round(l * n) + 3, round(n - r * n) - 3
			rows[y][x0 * 4:x1 * 4] = c * (x1 - x0)
	return rows

def nine_patch(w, h):
	# Res_png_9patch as aapt writes it: offsets little-endian, divs, padding and colours big-endian.
	# Corners keep their size and the middle of each side stretches. The colour hints are NO_COLOR
	# (1), and 0 (transparent) for the empty middle.
	xs, ys = [w * 3 // 8, w * 5 // 8], [h * 3 // 8, h * 5 // 8]
	return (struct.pack('<bBBBII', 0, 2, 2, 9, 32, 40) + struct.pack('>4i', xs[0], w - xs[1], ys[0], h - ys[1])
			+ struct.pack('<I', 48) + struct.pack('>4i', *(xs + ys)) + struct.pack('>9I', 1, 1, 1, 1, 0, 1, 1, 1, 1))

def png(rows, nine=False):
	w, h = len(rows[0]) // 4, len(rows)
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	raw, prev = bytearray(), bytearray(len(rows[0]))
	for row in rows:
		# filter 2 (Up): each byte less the byte above, so repeated rows become zeros
		raw += b'\2' + bytes((a - b) & 255 for a, b in zip(row, prev))
		prev = row
	out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
	if nine:
		out += chunk(b'npTc', nine_patch(w, h))
	return out + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b'')

def grid_entries(folder, n, bg):
	text = open(COLLAGE, encoding='utf-8').read()
	table = text[text.index('gridLayouts = {'):]
	table = table[:table.index('};')]
	layouts = [[tuple(map(float, c)) for c in re.findall(r'\{([-\d.]+)f,([-\d.]+)f,([-\d.]+)f,([-\d.]+)f\}', line)]
			   for line in table.splitlines()[1:] if '{' in line]
	free = [(0.05, 0.1, 0.4, 0.45), (0.45, 0.2, 0.05, 0.4), (0.2, 0.55, 0.3, 0.05)]
	# "_00a" is free style and "_00b" layout 0; the rest are named by index, a tab per photo count
	out = [(folder, 'bas_00a.png', draw_cells(n, free, bg)), (folder, 'bas_00b.png', draw_cells(n, layouts[0], bg))]
	for prefix, counts in (('bas', (2, 3)), ('grid', (4,)), ('mor', (5, 6))):
		out += [(folder, '%s_%02d.png' % (prefix, i), draw_cells(n, cells, bg))
				for i, cells in enumerate(layouts) if i > 0 and len(cells) in counts]
	return out

def entries():
	for line in open(os.path.join(HERE, 'items.txt'), encoding='utf-8'):
		f = [] if line.lstrip().startswith('#') else line.split()
		if not f:
			continue
		path, size, shape, fg = f[:4]
		bg = colour(f[4] if len(f) > 4 else '-')
		w, _, h = size.partition('x')
		w, h = int(w), int(h or w)
		if shape == 'grids':
			for folder, name, rows in grid_entries(path, w, colour(fg)):
				yield folder, name, png(rows)
			continue
		folder, name = path.split('/')
		yield folder, name, png(draw(w, h, shape, colour(fg), bg), nine=f[5:6] == ['9'])
	data = os.path.join(HERE, 'data')
	for folder in sorted(os.listdir(data)):
		for name in sorted(os.listdir(os.path.join(data, folder))):
			yield folder, name, open(os.path.join(data, folder, name), 'rb').read()

def main():
	items = list(entries())
	seen = set()
	header = struct.pack('<i', len(items))
	offset = 4 + 72 * len(items)
	for folder, name, data in items:
		assert (folder, name) not in seen and len(folder.encode()) <= 32 and len(name.encode()) <= 32, name
		seen.add((folder, name))
		header += folder.encode().ljust(32, b'\0') + name.encode().ljust(32, b'\0') + struct.pack('<ii', len(data), offset)
		offset += len(data)
	os.makedirs(os.path.dirname(OUT), exist_ok=True)
	with open(OUT, 'wb') as out:
		out.write(header + b''.join(data for _, _, data in items))
	print('%s: %d entries, %d bytes' % (os.path.relpath(OUT, ROOT), len(items), offset))

if __name__ == '__main__':
	main()
