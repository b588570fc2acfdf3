#!/usr/bin/env python3
"""Android resources and AAR classes for a Maven build, with Debian's aapt (v1).

Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
has copied every AAR dependency to target/aar-files/:
  1. each AAR is unzipped to target/aar/<name>/ (classes.jar, libs/, res/, assets/, manifest);
  2. AAR classes.jar and libs/*.jar are unzipped into target/classes, so kotlinc, javac,
     surefire and Robolectric see them (Maven itself puts no AAR on a class path);
  3. each library's res/ is copied to target/aar-res/<name>/ and rewritten where aapt 1 cannot
     read what aapt 2 wrote (see fix_values / fix_xml below);
  4. aapt package -> the resource APK target/resources.ap_, R.java of the app package (final
     ids, every resource) and R.txt; then R.java of each library package that has an R.txt,
     with only that library's symbols (as AGP does; aapt's --extra-packages would copy the whole
     table into every package: 228 MB of R.java for 101 packages here), in
     target/generated-sources/aapt;
  5. target/test-classes/com/android/tools/test_config.properties tells Robolectric where the
     resource APK, manifest and assets are.

Usage: android-res.py <basedir> <builddir> <framework-res.apk>
Needs: python3, aapt, android-framework-res (apt-get install aapt android-framework-res).
"""
import os, re, shutil, subprocess, sys, zipfile

BASE, OUT, FRAMEWORK = sys.argv[1:4]
AAR_FILES = os.path.join(OUT, 'aar-files')
AAR = os.path.join(OUT, 'aar')
CLASSES = os.path.join(OUT, 'classes')
GEN = os.path.join(OUT, 'generated-sources', 'aapt')
RES_STAGE = os.path.join(OUT, 'aar-res')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src', 'main', 'res')
ASSETS = os.path.join(BASE, 'src', 'main', 'assets')
APK = os.path.join(OUT, 'resources.ap_')
TEST_CONFIG = os.path.join(OUT, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')

# attributes of the android: namespace that framework-res.apk of Debian (API 29) lacks
FRAMEWORK_MAX_API = 29
NEWER_ANDROID_ATTRS = {'lStar'}


def log(msg):
    print('android-res: ' + msg, flush=True)


def need(cmd, hint):
    if not shutil.which(cmd):
        sys.exit(f'android-res: {cmd} not found: {hint}')


def unpack_aars():
    """AAR -> target/aar/<name>/ and classes -> target/classes (only when an AAR changed)."""
    aars = sorted(f for f in os.listdir(AAR_FILES) if f.endswith('.aar')) if os.path.isdir(AAR_FILES) else []
    stamp = os.path.join(AAR, '.stamp')
    newest = max((os.path.getmtime(os.path.join(AAR_FILES, f)) for f in aars), default=0)
    listing = '\n'.join(aars)
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= newest and open(stamp).read() == listing \
            and os.path.isdir(CLASSES) and os.listdir(CLASSES):
        return aars
    shutil.rmtree(AAR, ignore_errors=True)
    os.makedirs(CLASSES, exist_ok=True)
    njars = 0
    for f in aars:
        dest = os.path.join(AAR, f[:-4])
        with zipfile.ZipFile(os.path.join(AAR_FILES, f)) as z:
            for n in z.namelist():
                if n == 'classes.jar' or n.startswith(('libs/', 'res/', 'assets/')) or n in ('AndroidManifest.xml', 'R.txt'):
                    z.extract(n, dest)
        libs = os.path.join(dest, 'libs')
        jars = [os.path.join(dest, 'classes.jar')]
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))]
        for jar in jars:
            if not jar.endswith('.jar') or not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    # no module-info / multi-release entries: they would make target/classes a module
                    if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class') \
                            or n.startswith('META-INF/versions/'):
                        continue
                    z.extract(n, CLASSES)
            njars += 1
    os.makedirs(AAR, exist_ok=True)
    with open(stamp, 'w') as s:
        s.write(listing)
    log(f'unpacked {len(aars)} AARs, {njars} class jars into {CLASSES}')
    return aars


def manifest_package(path):
    m = re.search(r'package="([^"]+)"', open(path, encoding='utf-8').read())
    return m.group(1) if m else None


# ---- aapt 2 -> aapt 1 rewrites ------------------------------------------------------------

MACRO_RE = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def fix_values(text, macros):
    # <id name="x"/>  ->  <item type="id" name="x"/>   (aapt 1: "Found tag id where item is expected")
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    # <dimen name="x">30%</dimen>: aapt 1 says "Fraction types not allowed"
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    # <macro> (aapt 2 only): definitions collected beforehand, dropped here
    text = MACRO_RE.sub('', text)
    # duplicate <attr> inside one <declare-styleable> ("Attribute android:alpha has already been defined")
    def dedupe(m):
        seen = set()
        def one(a):
            name = a.group(1)
            if name in seen:
                return ''
            seen.add(name)
            return a.group(0)
        body = re.sub(r'<attr\s+name="([^"]+)"[^>]*?/>', one, m.group(2))
        return m.group(1) + body + m.group(3)
    text = re.sub(r'(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)', dedupe, text, flags=re.S)
    # <attr format="float" name="android:alpha"/>: aapt 1 reads it as redefining a framework attr
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
    return fix_xml(text, macros)


def fix_xml(text, macros, values=True):
    if not values:
        # aapt 2 accepts @id/x before x is declared; aapt 1 wants @+id/x
        text = re.sub(r'"@id/', '"@+id/', text)
    # @macro/name -> its body
    for _ in range(5):
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
        if new == text:
            break
        text = new
    for a in NEWER_ANDROID_ATTRS:
        # <attr name="android:lStar"/> in a styleable: dropped (the library R class still gets
        # the framework id from the library's R.txt, see write_library_r)
        text = re.sub(r'\s*<attr\s+name="android:%s"\s*/>' % a, '', text)
        # android:lStar="50" on a color-state-list item -> app:lStar, which androidx.core's
        # ColorStateListInflaterCompat reads too
        if re.search(r'\sandroid:%s="' % a, text):
            text = re.sub(r'(\s)android:%s="' % a, r'\1app:%s="' % a, text)
            if 'xmlns:app=' not in text:
                text = re.sub(r'(<selector\b)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
    return text


def stage_library_res(name, src):
    """copy res/ but leave out folders for API levels above framework-res.apk (e.g. color-v31:
    they use @android:color/system_* that API 29 lacks); Robolectric then uses the base ones."""
    dest = os.path.join(RES_STAGE, name)
    shutil.rmtree(dest, ignore_errors=True)
    def ignore(d, names):
        if os.path.abspath(d) != os.path.abspath(src):
            return []
        return [n for n in names if (m := re.search(r'-v(\d+)$', n)) and int(m.group(1)) > FRAMEWORK_MAX_API]
    shutil.copytree(src, dest, ignore=ignore)
    return dest


def collect_macros(res_dirs):
    macros = {}
    for d in res_dirs:
        for sub in os.listdir(d):
            if sub.startswith('values'):
                for f in os.listdir(os.path.join(d, sub)):
                    p = os.path.join(d, sub, f)
                    if p.endswith('.xml'):
                        for m in MACRO_RE.finditer(open(p, encoding='utf-8').read()):
                            macros[m.group(1)] = m.group(2).strip()
    return macros


ENUM_ATTR_RE = re.compile(r'\s*<attr\s[^>]*?name="([^":]+)"[^>/]*>.*?</attr>', re.S)


def drop_enum_attrs_seen(text, seen):
    """An attr with enum/flag values that an earlier library defined too (ExoPlayer 2 and media3
    share resize_mode, surface_type, ...): aapt 1 calls the second "incompatible"; keep the first."""
    def one(m):
        if m.group(1) in seen:
            return ''
        seen.add(m.group(1))
        return m.group(0)
    return ENUM_ATTR_RE.sub(one, text)


def rewrite_res(res_dirs):
    macros = collect_macros(res_dirs)
    changed = 0
    enum_attrs = set()
    for d in res_dirs:
        for sub in os.listdir(d):
            for f in os.listdir(os.path.join(d, sub)):
                p = os.path.join(d, sub, f)
                if not p.endswith('.xml'):
                    continue
                text = open(p, encoding='utf-8').read()
                new = fix_values(text, macros) if sub.startswith('values') else fix_xml(text, macros, values=False)
                if sub == 'values':
                    new = drop_enum_attrs_seen(new, enum_attrs)
                if new != text:
                    open(p, 'w', encoding='utf-8').write(new)
                    changed += 1
    log(f'{len(macros)} macros inlined, {changed} library XML files rewritten for aapt 1')


def read_r_txt(path):
    """R.txt -> (ids {(type, name): int}, styleables {name: [ints]}, order [(type, name)])"""
    ids, arrays, order = {}, {}, []
    with open(path, encoding='utf-8') as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            kind, typ, name, val = parts
            if kind == 'int[]':
                arrays[name] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', val)]
                order.append(('styleable[]', name))
            else:
                ids[(typ, name)] = int(val.strip(), 16) if val.strip().startswith('0x') else int(val.strip())
                order.append((typ, name))
    return ids, arrays, order


def write_library_r(pkg, lib_r_txt, app_ids, out_dir):
    """R.java for a library package holding the library's own symbols (its R.txt), with the
    app's final ids; styleable arrays re-sorted by real id and indices renumbered (as AGP does).
    Returns the number of symbols that the app's resource table lacks."""
    lib_ids, lib_arrays, order = read_r_txt(lib_r_txt)
    missing = 0
    by_type = {}
    styleable_names = sorted(lib_arrays, key=len, reverse=True)
    index_of = {}  # styleable -> [(old_index, attr_field_name)]
    for (typ, name), val in lib_ids.items():
        if typ != 'styleable':
            continue
        owner = next((sname for sname in styleable_names if name.startswith(sname + '_')), None)
        if owner is not None:
            index_of.setdefault(owner, []).append((val, name[len(owner) + 1:]))
    for typ, name in order:
        if typ == 'styleable':
            continue
        if typ == 'styleable[]':
            old = lib_arrays[name]
            entries = []
            for idx, attr in sorted(index_of.get(name, [])):
                fw = old[idx] if idx < len(old) else 0
                if fw and fw < 0x7f000000:
                    rid = fw                               # framework attr: real id in R.txt
                else:
                    rid = app_ids.get(('attr', attr))
                    if rid is None:
                        missing += 1
                        rid = 0
                entries.append((rid, attr))
            entries.sort()
            lst = by_type.setdefault('styleable', [])
            lst.append('public static final int[] %s = { %s };' % (name, ', '.join('0x%08x' % r for r, _ in entries)))
            for i, (_, attr) in enumerate(entries):
                lst.append('public static int %s_%s = %d;' % (name, attr, i))
            continue
        rid = app_ids.get((typ, name))
        if rid is None:
            missing += 1
            rid = 0
        by_type.setdefault(typ, []).append('public static int %s = 0x%08x;' % (name, rid))
    d = os.path.join(out_dir, *pkg.split('.'))
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'R.java'), 'w', encoding='utf-8') as f:
        f.write('/* generated by tools/android-res.py from the library R.txt */\n')
        f.write('package %s;\n\npublic final class R {\n    private R() {}\n' % pkg)
        for typ in sorted(by_type):
            f.write('    public static final class %s {\n        private %s() {}\n' % (typ, typ))
            for line in by_type[typ]:
                f.write('        ' + line + '\n')
            f.write('    }\n')
        f.write('}\n')
    return missing


def up_to_date(aars):
    """skip aapt when the APK, R.java and test_config are newer than every input"""
    outs = [APK, os.path.join(GEN, *manifest_package(MANIFEST).split('.'), 'R.java'), TEST_CONFIG]
    if not all(os.path.exists(o) for o in outs):
        return False
    oldest = min(os.path.getmtime(o) for o in outs)
    inputs = [MANIFEST, os.path.abspath(__file__)] + [os.path.join(AAR_FILES, f) for f in aars]
    for root in (APP_RES, ASSETS):
        for dp, dn, fn in os.walk(root):
            inputs.append(dp)
            inputs += [os.path.join(dp, f) for f in fn]
    return all(os.path.getmtime(i) < oldest for i in inputs)


def main():
    need('aapt', 'apt-get install aapt android-framework-res')
    if not os.path.exists(FRAMEWORK):
        sys.exit(f'android-res: {FRAMEWORK} not found: apt-get install android-framework-res')
    aars = unpack_aars()
    if up_to_date(aars):
        log(f'up to date: {APK}')
        return

    app_pkg = manifest_package(MANIFEST)
    libs, lib_res = [], []     # (package, R.txt) of every library with resources
    for f in aars:
        d = os.path.join(AAR, f[:-4])
        mf, rtxt = os.path.join(d, 'AndroidManifest.xml'), os.path.join(d, 'R.txt')
        if os.path.exists(mf) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            p = manifest_package(mf)
            if p and p != app_pkg:
                libs.append((p, rtxt))
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and os.listdir(res):
            lib_res.append(stage_library_res(f[:-4], res))
    rewrite_res(lib_res)

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    sym = os.path.join(OUT, 'aapt-symbols')
    os.makedirs(sym, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', MANIFEST, '-I', FRAMEWORK, '-S', APP_RES]
    for r in lib_res:
        cmd += ['-S', r]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-J', GEN, '--output-text-symbols', sym, '-F', APK]
    r = subprocess.run(cmd, stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
    if r.returncode:
        print(r.stdout)
        sys.exit(f'android-res: aapt failed ({r.returncode})')
    app_ids, _, _ = read_r_txt(os.path.join(sym, 'R.txt'))
    missing = 0
    seen = set()
    for pkg, rtxt in libs:
        if pkg in seen:
            log(f'warning: {pkg} comes from two AARs; R.java made from the first one only')
            continue
        seen.add(pkg)
        missing += write_library_r(pkg, rtxt, app_ids, GEN)
    log(f'aapt: R.java for {app_pkg} (final ids) and {len(seen)} library packages in {GEN}; '
        f'{missing} library symbols absent from the resource table (set to 0); resources in {APK}')

    os.makedirs(os.path.dirname(TEST_CONFIG), exist_ok=True)
    with open(TEST_CONFIG, 'w') as c:
        c.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_merged_assets={ASSETS}\n'
                f'android_resource_apk={APK}\n'
                f'android_custom_package={app_pkg}\n')


if __name__ == '__main__':
    main()
