#!/usr/bin/env python3
"""Writes the sounds of src/main/res/raw named by raw/list_bgm.json and raw/list_soundeffect.json.

No recordings exist for this app, so each preset BGM and sound effect is a short plain tone made
here: 8 kHz, mono, 16-bit PCM WAV, 0.2 to 0.5 s. Standard library only.
Run from the project root: python3 tools/make_tones.py
"""
import math
import os
import struct

RATE = 8000
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'res', 'raw')


def note(freq, seconds, volume=0.5, decay=0.0, tremolo=0.0):
    """A sine tone with 10 ms fades at both ends (so loops and cuts don't click)."""
    n = int(RATE * seconds)
    fade = int(RATE * 0.01)
    out = []
    for i in range(n):
        t = i / RATE
        env = min(1.0, i / fade, (n - 1 - i) / fade) * math.exp(-decay * t)
        if tremolo:
            env *= 0.75 + 0.25 * math.sin(2 * math.pi * tremolo * t)
        out.append(volume * env * math.sin(2 * math.pi * freq * t))
    return out


def write_wav(name, samples):
    data = b''.join(struct.pack('<h', int(max(-1.0, min(1.0, s)) * 32767)) for s in samples)
    header = (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE'
              + b'fmt ' + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16)
              + b'data' + struct.pack('<I', len(data)))
    with open(os.path.join(OUT, name + '.wav'), 'wb') as f:
        f.write(header + data)


SOUNDS = {
    # preset BGM (looped under the voice): each a short phrase
    'bgm01': note(523.25, 0.25, 0.4) + note(659.26, 0.25, 0.4),                            # C5 E5
    'bgm02': note(392.00, 0.16, 0.4) + note(493.88, 0.16, 0.4) + note(587.33, 0.18, 0.4),  # G4 B4 D5
    'bgm03': note(220.00, 0.5, 0.5, tremolo=4.0),                                           # A3, wavering
    # sound effects (SoundPool, played on button presses while recording)
    'se01': note(659.26, 0.2, 0.6, decay=3.0) + note(523.25, 0.25, 0.6, decay=3.0),       # chime E5 C5
    'se02': note(1318.5, 0.3, 0.6, decay=9.0),                                             # bell
    'se03': note(1000.0, 0.2, 0.5),                                                        # beep
}


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, samples in sorted(SOUNDS.items()):
        write_wav(name, samples)


if __name__ == '__main__':
    main()
