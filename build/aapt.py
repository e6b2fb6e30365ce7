#!/usr/bin/env python3
"""Build step (generate-sources): compiles the app's and the libraries' resources with Debian's aapt 1.

- Rewrites the unpacked libraries' res (target/aar/*/res) where aapt 1 rejects aapt2-era syntax.
- Pins each app resource to its id in the committed R.java (values/public.xml in a copy of src/main/res).
- Writes the libraries' R classes to target/generated-sources/r (the app's R is the committed one) and
  target/resources.ap_, and tells Robolectric where they are (com/android/tools/test_config.properties).
Usage: build/aapt.py <project dir> <target dir>
"""
import os, re, shutil, subprocess, sys

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PKG = 'com.example.uwisviewer'


def fix_lib_res(src, dst):
    """Copies one library's res, rewriting what aapt 1 cannot read."""
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                text = open(os.path.join(root, f), encoding='utf-8').read()
                for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                    macros[name] = value.strip()
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        m = re.search(r'-v(\d+)', folder)
        if m and int(m.group(1)) >= 30:
            continue
        for f in files:
            path = os.path.join(root, f)
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda mm: macros.get(mm.group(1), mm.group(0)), text)
            if folder.startswith('values'):
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', text)
                text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', text)
                text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                text = text.replace('?android:attr/lStar', '?attr/android_lStar').replace('android:lStar=', 'android_lStar=')
            else:
                text = text.replace('="@id/', '="@+id/')
            open(out, 'w', encoding='utf-8').write(text)


def app_resources(res):
    """Names of the resources that src/main/res defines, by R type."""
    found = {}
    for folder in os.listdir(res):
        rtype = folder.split('-')[0]
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if rtype != 'values':
                found.setdefault(rtype, set()).add(f.split('.')[0])
                continue
            text = open(path, encoding='utf-8').read()
            for tag, name in re.findall(r'<(string|color|dimen|style|bool|integer|plurals|string-array|array|integer-array)\s+name="([^"]+)"', text):
                kind = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                found.setdefault(kind, set()).add(name)
    return found


def main():
    libs = [l for l in open(os.path.join(target, 'aar-libs.txt')).read().split() if l]
    packages, res_dirs = [], []
    for lib in libs:
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(lib, 'AndroidManifest.xml')).read()).group(1)
        packages.append(pkg)
        src = os.path.join(lib, 'res')
        if os.path.isdir(src) and os.listdir(src):
            dst = os.path.join(target, 'aar-res', os.path.basename(lib))
            if not os.path.isdir(dst):
                fix_lib_res(src, dst)
            res_dirs.append(dst)

    app_res = os.path.join(target, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(base, 'src/main/res'), app_res)
    found = app_resources(app_res)
    r_java = open(os.path.join(base, 'src/main/java/com/example/uwisviewer/R.java')).read()
    public, ids = [], []
    for rtype, body in re.findall(r'public static final class (\w+) \{(.*?)\n  \}', r_java, re.S):
        names = {n.replace('.', '_'): n for n in found.get(rtype, ())}
        for field, value in re.findall(r'public static int (\w+) = (0x[0-9a-fA-F]+);', body):
            if rtype == 'id':
                ids.append(f'  <item type="id" name="{field}"/>')
                public.append(f'  <public type="id" name="{field}" id="{value}"/>')
            elif field in names:
                public.append(f'  <public type="{rtype}" name="{names[field]}" id="{value}"/>')
    with open(os.path.join(app_res, 'values', 'public.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(ids + public) + '\n</resources>\n')

    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', os.path.join(base, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK, '-S', app_res]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-J', gen, '--extra-packages', ':'.join(sorted(set(packages) - {APP_PKG})),
            '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    os.remove(os.path.join(gen, *APP_PKG.split('.'), 'R.java'))

    cfg = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.join(base, "src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={os.path.join(target, "resources.ap_")}\n'
                f'android_custom_package={APP_PKG}\n')


main()
