"""Makes the placeholders build/placeholders.txt lists: solid PNG shapes, one-frame APNG assets, silent WAVs, font copies."""
import glob, os, shutil, struct, sys, wave, zlib

spec, res_out, assets_out = sys.argv[1:4]


def png(path, w, h, rgb, round_, apng=False):
    r, g, b = bytes.fromhex(rgb)
    rows = b''
    for y in range(h):
        row = b'\x00'
        for x in range(w):
            inside = not round_ or (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (min(w, h) / 2) ** 2
            row += bytes((r, g, b, 255 if inside else 0))
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    # an APNG: one frame shown for 1/10 s, played forever
    anim = chunk(b'acTL', struct.pack('>II', 1, 0)) + chunk(b'fcTL', struct.pack('>IIIIIHHBB', 0, w, h, 0, 0, 1, 10, 0, 0)) if apng else b''
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + anim
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


fonts = sorted(glob.glob('/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf') + glob.glob('/usr/share/fonts/**/*.ttf', recursive=True))
for line in open(spec):
    parts = line.split()
    if not parts or parts[0].startswith('#'):
        continue
    if parts[0] == 'font':
        if not fonts:
            sys.exit('no .ttf font on this machine (install fonts-dejavu-core)')
        os.makedirs(assets_out, exist_ok=True)
        shutil.copyfile(fonts[0], os.path.join(assets_out, parts[1]))
        continue
    if parts[0] == 'asset':
        os.makedirs(assets_out, exist_ok=True)
        png(os.path.join(assets_out, parts[1]), int(parts[2]), int(parts[3]), parts[4], len(parts) > 5, apng=True)
        continue
    path = os.path.join(res_out, parts[1])
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if parts[0] == 'res':
        png(path, int(parts[2]), int(parts[3]), parts[4], len(parts) > 5)
    elif parts[0] == 'raw':
        with wave.open(path, 'wb') as w:
            w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000); w.writeframes(b'\x80' * 800)
