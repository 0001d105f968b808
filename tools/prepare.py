#!/usr/bin/env python3
"""Build step Maven cannot do: unpack the AARs onto the class paths and make the R classes.

usage: prepare.py <target dir> <framework-res.apk>

Each AAR in target/aar-files (test-aar-files) is unzipped into target/aars/<name>/, its classes.jar
and libs/*.jar are extracted into target/classes (test-classes); classes of pre-AndroidX libraries
get their support-library names rewritten to the AndroidX ones, as Gradle's jetifier would. Then
Debian's aapt (v1) writes R.java for com.caldato, com.privizo and every AAR package, and
target/resources.ap_ for Robolectric. Skipped when none of its inputs changed.
"""
import glob
import hashlib
import os
import re
import shutil
import struct
import subprocess
import sys
import zipfile

TARGET = os.path.abspath(sys.argv[1])
FRAMEWORK = sys.argv[2]
BASE = os.path.dirname(TARGET)

SUPPORT_MAP = [
    ('android/support/v4/app/FragmentActivity', 'androidx/fragment/app/FragmentActivity'),
    ('android/support/v4/app/FragmentManager', 'androidx/fragment/app/FragmentManager'),
    ('android/support/v4/app/Fragment', 'androidx/fragment/app/Fragment'),
    ('android/support/v4/content/ContextCompat', 'androidx/core/content/ContextCompat'),
    ('android/support/v4/view/ViewPager', 'androidx/viewpager/widget/ViewPager'),
    ('android/support/v4/view/', 'androidx/core/view/'),
    ('android/support/v4/widget/NestedScrollView', 'androidx/core/widget/NestedScrollView'),
    ('android/support/v7/widget/RecyclerView', 'androidx/recyclerview/widget/RecyclerView'),
    ('android/support/design/widget/CoordinatorLayout', 'androidx/coordinatorlayout/widget/CoordinatorLayout'),
    ('android/support/design/widget/AppBarLayout', 'com/google/android/material/appbar/AppBarLayout'),
    ('android/support/media/ExifInterface', 'androidx/exifinterface/media/ExifInterface'),
    ('android/support/annotation/', 'androidx/annotation/'),
]


def rewrite_utf8(s):
    for old, new in SUPPORT_MAP:
        s = s.replace(old, new)
    return s


def rewrite_class(data):
    """Rewrites the support-library names in a class file's constant-pool UTF8 entries."""
    out = bytearray(data[:10])
    count = struct.unpack('>H', data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            raw = data[pos + 3:pos + 3 + length]
            if b'android/support/' in raw:
                raw = rewrite_utf8(raw.decode('utf-8', 'surrogatepass')).encode('utf-8', 'surrogatepass')
            out += bytes([1]) + struct.pack('>H', len(raw)) + raw
            pos += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3,
                    17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[pos:pos + size]
            pos += size
            if tag in (5, 6):
                i += 1
        i += 1
    out += data[pos:]
    return bytes(out)


def extract_jar(jar_bytes, dest, rewrite):
    import io
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for info in jar.infolist():
            if info.is_dir() or info.filename.startswith('META-INF/'):
                continue
            data = jar.read(info)
            if rewrite and info.filename.endswith('.class'):
                data = rewrite_class(data)
            path = os.path.join(dest, info.filename)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)


def patch_values(res_dir):
    """aapt v1 knows neither <id name=.../> in values nor the API 31 attribute android:lStar."""
    for path in glob.glob(os.path.join(res_dir, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        new = re.sub(r'<attr name="android:lStar"\s*/>', '', new)
        new = re.sub(r'\s+android:lStar="[^"]*"', '', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def unpack(aar_dir, classes_dir, aars):
    for aar in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(TARGET, 'aars', name)
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
            jars = [n for n in z.namelist() if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
            for n in jars:
                data = z.read(n)
                rewrite = not any(e.startswith('androidx/') for e in zipfile.ZipFile(__import__('io').BytesIO(data)).namelist())
                extract_jar(data, classes_dir, rewrite)
        res = os.path.join(dest, 'res')
        if os.path.isdir(res) and os.listdir(res):
            patch_values(res)
            aars.append(dest)


def aar_package(aar):
    with open(os.path.join(aar, 'AndroidManifest.xml'), encoding='utf-8') as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def stamp_of():
    h = hashlib.sha1()
    inputs = sorted(glob.glob(os.path.join(TARGET, '*aar-files', '*.aar')))
    inputs += [os.path.join(BASE, 'src/main/AndroidManifest.xml'), __file__]
    for root, _, files in os.walk(os.path.join(BASE, 'src/main/res')):
        inputs += [os.path.join(root, f) for f in sorted(files)]
    for p in inputs:
        st = os.stat(p)
        h.update(('%s %d %d\n' % (p, st.st_size, st.st_mtime_ns)).encode())
    return h.hexdigest()


def main():
    stamp_file = os.path.join(TARGET, 'aars', '.stamp')
    stamp = stamp_of()
    r_dir = os.path.join(TARGET, 'generated-sources', 'r')
    if (os.path.exists(stamp_file) and open(stamp_file).read() == stamp
            and os.path.exists(os.path.join(TARGET, 'classes', 'androidx'))
            and os.path.exists(os.path.join(TARGET, 'test-classes', 'androidx'))
            and os.path.isdir(r_dir)):
        return
    shutil.rmtree(os.path.join(TARGET, 'aars'), ignore_errors=True)
    aars = []
    unpack(os.path.join(TARGET, 'aar-files'), os.path.join(TARGET, 'classes'), aars)
    unpack(os.path.join(TARGET, 'test-aar-files'), os.path.join(TARGET, 'test-classes'), [])
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    packages = ['com.privizo'] + sorted({aar_package(a) for a in aars})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', os.path.join(BASE, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(BASE, 'src/main/res')]
    for a in aars:
        cmd += ['-S', os.path.join(a, 'res')]
    cmd += ['-I', FRAMEWORK, '-J', r_dir, '--extra-packages', ':'.join(packages),
            '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    # The library's ColorStateListItem_android_lStar (dropped above) reads its own lStar attribute.
    for r_java in glob.glob(os.path.join(r_dir, '**', 'R.java'), recursive=True):
        with open(r_java, encoding='utf-8') as f:
            text = f.read()
        m = re.search(r'public static final int ColorStateListItem_lStar=(\d+);', text)
        if m and 'ColorStateListItem_android_lStar' not in text:
            text = text.replace(m.group(0), m.group(0) +
                                '\n        public static final int ColorStateListItem_android_lStar=%s;' % m.group(1))
            with open(r_java, 'w', encoding='utf-8') as f:
                f.write(text)
    os.makedirs(os.path.dirname(stamp_file), exist_ok=True)
    with open(stamp_file, 'w') as f:
        f.write(stamp)


main()
