#!/usr/bin/env python3
"""Points class files built against the old Android support library at androidx (as a jetifier does).

refresh-layout-kernel's classes name android.support types; androidx holds them under new names.
Usage: jetify.py DIR...   (rewrites every .class below each DIR in place)
"""
import os, struct, sys

MAP = [
    ('android/support/annotation/', 'androidx/annotation/'),
    ('android/support/design/widget/AppBarLayout', 'com/google/android/material/appbar/AppBarLayout'),
    ('android/support/design/widget/CoordinatorLayout', 'androidx/coordinatorlayout/widget/CoordinatorLayout'),
    ('android/support/v4/content/', 'androidx/core/content/'),
    ('android/support/v4/view/ViewPager', 'androidx/viewpager/widget/ViewPager'),
    ('android/support/v4/view/', 'androidx/core/view/'),
    ('android/support/v4/widget/', 'androidx/core/widget/'),
    ('android/support/v7/widget/RecyclerView', 'androidx/recyclerview/widget/RecyclerView'),
]


def rewrite(data):
    count = struct.unpack('>H', data[8:10])[0]
    out = [data[:10]]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            s = data[pos + 3:pos + 3 + n]
            for old, new in MAP:
                s = s.replace(old.encode(), new.encode())
            out.append(b'\x01' + struct.pack('>H', len(s)) + s)
            pos += 3 + n
        else:
            size = {3: 5, 4: 5, 9: 5, 10: 5, 11: 5, 12: 5, 17: 5, 18: 5, 5: 9, 6: 9, 7: 3, 8: 3, 16: 3, 19: 3, 20: 3, 15: 4}[tag]
            out.append(data[pos:pos + size])
            pos += size
            if tag in (5, 6):
                i += 1
        i += 1
    out.append(data[pos:])
    return b''.join(out)


for top in sys.argv[1:]:
    for dp, _, fs in os.walk(top):
        for f in fs:
            if f.endswith('.class'):
                p = os.path.join(dp, f)
                data = open(p, 'rb').read()
                if b'android/support/' in data:
                    open(p, 'wb').write(rewrite(data))
