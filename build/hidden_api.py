#!/usr/bin/env python3
"""Writes compile-time copies of android-all classes without members that the SDK hides (@hide/@TestApi).

android-all holds the platform's hidden members as public ones; the app's own classes may declare a
member of the same name with another type (MyApplication.getUserId() returns a String), which the
public SDK allows. javac reads target/classes before android-all, so these copies win at compile time;
under Robolectric the platform's classes come from android-all itself.
Usage: hidden_api.py ANDROID_ALL_JAR OUT_DIR
"""
import struct, sys, zipfile, os

HIDDEN = {
    'android/content/Context': {('getUserId', '()I')},
    'android/content/ContextWrapper': {('getUserId', '()I')},
}


def strip(data, drop):
    pos = 10
    count = struct.unpack('>H', data[8:10])[0]
    utf8 = {}
    i = 1
    while i < count:  # constant pool
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            utf8[i] = data[pos + 3:pos + 3 + n].decode('utf-8', 'replace')
            pos += 3 + n
        elif tag in (3, 4, 9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag in (5, 6):
            pos += 9
            i += 1
        elif tag in (7, 8, 16, 19, 20):
            pos += 3
        elif tag == 15:
            pos += 4
        else:
            raise ValueError('constant tag %d' % tag)
        i += 1
    pos += 6
    ifaces = struct.unpack('>H', data[pos:pos + 2])[0]
    pos += 2 + 2 * ifaces

    def skip_members(pos):
        n = struct.unpack('>H', data[pos:pos + 2])[0]
        pos += 2
        spans = []
        for _ in range(n):
            start = pos
            name, desc = struct.unpack('>HH', data[pos + 2:pos + 6])
            attrs = struct.unpack('>H', data[pos + 6:pos + 8])[0]
            pos += 8
            for _ in range(attrs):
                pos += 6 + struct.unpack('>I', data[pos + 2:pos + 6])[0]
            spans.append((start, pos, utf8[name], utf8[desc]))
        return pos, spans

    pos, _ = skip_members(pos)  # fields
    mstart = pos
    pos, methods = skip_members(pos)
    kept = [data[s:e] for s, e, n, d in methods if (n, d) not in drop]
    return data[:mstart] + struct.pack('>H', len(kept)) + b''.join(kept) + data[pos:]


def main(jar, out):
    with zipfile.ZipFile(jar) as z:
        for cls, drop in HIDDEN.items():
            path = os.path.join(out, cls + '.class')
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(strip(z.read(cls + '.class'), drop))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
