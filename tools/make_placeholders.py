#!/usr/bin/env python3
"""Writes the placeholder PNG art of src/main/res/drawable: one plain solid shape per image.

No art exists for this app, so every bitmap the code loads (setImageResource, notifications, tab
icons, BGM/SE list icons) is a small flat shape drawn here. Standard library only (zlib + struct).
Run from the project root: python3 tools/make_placeholders.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'drawable')
SS = 4  # sub-samples per axis for smooth edges


def rgba(hexcolor, a=255):
    h = hexcolor.lstrip('#')
    return (int(h[0:2], 16), int(h[2:4], 16), int(h[4:6], 16), a)


# shapes: functions of (x, y) returning True inside; y runs 0..1 down the image and x uses the
# same unit, so x runs 0..2 in a 2:1 image
def rect(x0, y0, x1, y1):
    return lambda x, y: x0 <= x <= x1 and y0 <= y <= y1


def rrect(x0, y0, x1, y1, r):
    def f(x, y):
        if not (x0 <= x <= x1 and y0 <= y <= y1):
            return False
        cx = min(max(x, x0 + r), x1 - r)
        cy = min(max(y, y0 + r), y1 - r)
        return (x - cx) ** 2 + (y - cy) ** 2 <= r * r
    return f


def circle(cx, cy, r):
    return lambda x, y: (x - cx) ** 2 + (y - cy) ** 2 <= r * r


def ring(cx, cy, r0, r1):
    return lambda x, y: r0 * r0 <= (x - cx) ** 2 + (y - cy) ** 2 <= r1 * r1


def poly(*pts):
    def f(x, y):
        inside = False
        n = len(pts)
        for i in range(n):
            (xa, ya), (xb, yb) = pts[i], pts[(i + 1) % n]
            if (ya > y) != (yb > y) and x < (xb - xa) * (y - ya) / (yb - ya) + xa:
                inside = not inside
        return inside
    return f


def minus(a, b):
    return lambda x, y: a(x, y) and not b(x, y)


def union(*fs):
    return lambda x, y: any(f(x, y) for f in fs)


def line(xa, ya, xb, yb, w):
    def f(x, y):
        dx, dy = xb - xa, yb - ya
        t = max(0.0, min(1.0, ((x - xa) * dx + (y - ya) * dy) / (dx * dx + dy * dy)))
        return (x - xa - t * dx) ** 2 + (y - ya - t * dy) ** 2 <= (w / 2) ** 2
    return f


def render(w, h, layers):
    """layers: list of (shape, colour); later layers paint over earlier ones."""
    rows = []
    for py in range(h):
        row = bytearray([0])
        for px in range(w):
            r = g = b = a = 0.0
            for sy in range(SS):
                for sx in range(SS):
                    x = (px + (sx + 0.5) / SS) / h
                    y = (py + (sy + 0.5) / SS) / h
                    c = None
                    for shape, col in layers:
                        if shape(x, y):
                            c = col
                    if c:
                        r += c[0] * c[3]; g += c[1] * c[3]; b += c[2] * c[3]; a += c[3]
            n = SS * SS
            if a:
                row += bytes([round(r / a), round(g / a), round(b / a), round(a / n)])
            else:
                row += bytes(4)
        rows.append(bytes(row))
    raw = b''.join(rows)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


WHITE = rgba('#FFFFFF')
FULL = rect(0, 0, 1, 1)
BADGE = rrect(0.04, 0.04, 0.96, 0.96, 0.2)
DISC = circle(0.5, 0.5, 0.47)
PLAY = poly((0.38, 0.28), (0.38, 0.72), (0.74, 0.5))
STOP = rect(0.33, 0.33, 0.67, 0.67)
SOUND_WAVE = lambda x, y: x > 0.64 and 0.15 ** 2 <= (x - 0.56) ** 2 + (y - 0.5) ** 2 <= 0.21 ** 2
SPEAKER = union(rect(0.24, 0.4, 0.38, 0.6), poly((0.36, 0.4), (0.58, 0.24), (0.58, 0.76), (0.36, 0.6)), SOUND_WAVE)
HOLE = (0, 0, 0, 0)  # a layer in this colour cuts a transparent hole
PERSON = lambda cx: union(circle(cx, 0.38, 0.1), poly((cx - 0.17, 0.78), (cx - 0.12, 0.53), (cx + 0.12, 0.53), (cx + 0.17, 0.78)))
# wide buttons (2:1) with their mark in the middle
WIDE = rrect(0.04, 0.04, 1.96, 0.96, 0.2)
SUN_FULL = circle(1.0, 0.5, 0.24)
SUN_RISE = union(minus(circle(1.0, 0.64, 0.28), rect(0, 0.64, 2, 1)), rect(0.6, 0.7, 1.4, 0.78))
MOON = minus(circle(1.0, 0.5, 0.28), circle(1.12, 0.4, 0.24))

IMAGES = {
    # app icon, notification small icon, dialog icon
    'icon': (48, 48, [(BADGE, rgba('#1E6FB8')), (SPEAKER, WHITE)]),
    # shown while a remote image loads
    'ic_spinner': (48, 48, [(ring(0.5, 0.5, 0.3, 0.42), rgba('#C8C8C8')),
                            (minus(ring(0.5, 0.5, 0.3, 0.42), lambda x, y: not (x > 0.5 and y < 0.5)), rgba('#6E6E6E'))]),
    'group_empty_thumbnail': (64, 64, [(rrect(0, 0, 1, 1, 0.12), rgba('#BDBDBD')), (PERSON(0.36), WHITE), (PERSON(0.64), rgba('#EEEEEE'))]),
    'navigation_next_item': (32, 32, [(union(line(0.38, 0.22, 0.66, 0.5, 0.14), line(0.66, 0.5, 0.38, 0.78, 0.14)), rgba('#8A8A8A'))]),
    # preset BGM / SE row icon
    'voicemessage_icon_sound_2x': (48, 48, [(DISC, rgba('#1E6FB8')), (SPEAKER, WHITE)]),
    # play / stop buttons of voice messages
    'voice_play': (64, 64, [(DISC, rgba('#2E9E4F')), (PLAY, WHITE)]),
    'voice_stop': (64, 64, [(DISC, rgba('#D0342C')), (STOP, WHITE)]),
    # recorder: start (layouts) and stop (set while recording)
    'voicemessage_button_rec': (96, 96, [(DISC, rgba('#D0342C')), (circle(0.5, 0.5, 0.2), WHITE)]),
    'voicemessage_button_rec_stop': (96, 96, [(DISC, rgba('#5A5A5A')), (STOP, rgba('#FF6B5E'))]),
    # sound effect buttons: usable / no effect chosen
    'voicemessage_button_se_enable': (64, 64, [(DISC, rgba('#F08C00')), (circle(0.5, 0.5, 0.16), WHITE)]),
    'voicemessage_button_se_disable': (64, 64, [(DISC, rgba('#D6D6D6')), (circle(0.5, 0.5, 0.16), rgba('#EFEFEF'))]),
    # auto play choice: the chosen one is coloured (enable), the other grey (disable); ON = dot, OFF = ring
    'btn_autoplay_on_enable': (96, 48, [(WIDE, rgba('#2E9E4F')), (circle(1.0, 0.5, 0.22), WHITE)]),
    'btn_autoplay_on_disable': (96, 48, [(WIDE, rgba('#DADADA')), (circle(1.0, 0.5, 0.22), rgba('#9A9A9A'))]),
    'btn_autoplay_off_enable': (96, 48, [(WIDE, rgba('#D0342C')), (ring(1.0, 0.5, 0.13, 0.24), WHITE)]),
    'btn_autoplay_off_disable': (96, 48, [(WIDE, rgba('#DADADA')), (ring(1.0, 0.5, 0.13, 0.24), rgba('#9A9A9A'))]),
    # delivery time of text messages: grey = not chosen, coloured = chosen; rising sun / sun / moon
    'btn_reservation_morning': (96, 48, [(WIDE, rgba('#DADADA')), (SUN_RISE, rgba('#8A8A8A'))]),
    'btn_reservation_morning_active': (96, 48, [(WIDE, rgba('#F08C00')), (SUN_RISE, WHITE)]),
    'btn_reservation_afternoon': (96, 48, [(WIDE, rgba('#DADADA')), (SUN_FULL, rgba('#8A8A8A'))]),
    'btn_reservation_afternoon_active': (96, 48, [(WIDE, rgba('#D9A400')), (SUN_FULL, WHITE)]),
    'btn_reservation_night': (96, 48, [(WIDE, rgba('#DADADA')), (MOON, rgba('#8A8A8A'))]),
    'btn_reservation_night_active': (96, 48, [(WIDE, rgba('#2C3E7A')), (MOON, WHITE)]),
    # kinds of inbox rows
    'icon_new_textmail': (40, 40, [(BADGE, rgba('#1E6FB8')), (rect(0.2, 0.3, 0.8, 0.7), WHITE),
                                   (union(line(0.22, 0.32, 0.5, 0.54, 0.07), line(0.5, 0.54, 0.78, 0.32, 0.07)), rgba('#1E6FB8'))]),
    'icon_new_voicemail': (40, 40, [(BADGE, rgba('#2E9E4F')), (SPEAKER, WHITE)]),
    'icon_new_schedule': (40, 40, [(BADGE, rgba('#D0342C')), (rect(0.22, 0.26, 0.78, 0.78), WHITE),
                                   (rect(0.22, 0.26, 0.78, 0.4), rgba('#F5B7B1'))]),
    'icon_new_enquete': (40, 40, [(BADGE, rgba('#7B4BA8')),
                                  (union(line(0.26, 0.52, 0.44, 0.7, 0.12), line(0.44, 0.7, 0.76, 0.32, 0.12)), WHITE)]),
    'icon_new_bbs': (40, 40, [(BADGE, rgba('#138D90')),
                              (union(rrect(0.2, 0.24, 0.8, 0.64, 0.08), poly((0.3, 0.6), (0.3, 0.8), (0.48, 0.62))), WHITE)]),
    # tab icons named in raw/list_tab.json (TabLayout tints them by selection)
    'tab_city': (48, 48, [(union(poly((0.5, 0.14), (0.12, 0.48), (0.88, 0.48)), rect(0.22, 0.46, 0.78, 0.86)), rgba('#555555')),
                          (rect(0.42, 0.6, 0.58, 0.86), HOLE)]),
    'tab_ward': (48, 48, [(union(circle(0.5, 0.38, 0.25), poly((0.28, 0.5), (0.72, 0.5), (0.5, 0.9))), rgba('#555555')),
                          (circle(0.5, 0.38, 0.1), HOLE)]),
    'tab_mygroup': (48, 48, [(union(PERSON(0.33), PERSON(0.67)), rgba('#555555'))]),
    'tab_menu': (48, 48, [(union(rect(0.18, 0.24, 0.82, 0.34), rect(0.18, 0.45, 0.82, 0.55), rect(0.18, 0.66, 0.82, 0.76)), rgba('#555555'))]),
}

# frames of drawable/loading_spinner (an <animation-list>): eight dots, the bright one goes round
for i in range(8):
    layers = []
    for k in range(8):
        ang = 2 * math.pi * k / 8 - math.pi / 2
        dot = circle(0.5 + 0.36 * math.cos(ang), 0.5 + 0.36 * math.sin(ang), 0.1)
        layers.append((dot, WHITE if k == i else rgba('#FFFFFF', 90)))
    IMAGES['loading_spinner_%d' % (i + 1)] = (24, 24, layers)


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, layers) in sorted(IMAGES.items()):
        with open(os.path.join(OUT, name + '.png'), 'wb') as f:
            f.write(render(w, h, layers))


if __name__ == '__main__':
    main()
