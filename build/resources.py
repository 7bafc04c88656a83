#!/usr/bin/env python3
"""Build step (run by Maven's antrun at generate-sources): the part of Android's build that Maven lacks.

- unpacks the AARs that copy-dependencies put in target/aars/{main,test}: classes into target/classes,
  Robolectric's own into target/test-classes;
- copies each library's res, mended where Debian's aapt (v1) refuses what aapt2 takes;
- runs aapt over the app's res and the libraries' into a resource APK and the libraries' R classes
  (the committed ru/quasafen/player/R.java and androidx/fragment/R.java stay the ones compiled);
- writes the test config that tells Robolectric where the manifest and the resource APK are.
Usage: resources.py <project dir> <target dir>
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# android: attributes newer than the framework-res that aapt links against, with their ids in android-all.
NEWER_ANDROID_ATTRS = {"lStar": 0x01010647}

project, target = sys.argv[1], sys.argv[2]
aars, work = os.path.join(target, "aars"), os.path.join(target, "aar")
classes, test_classes = os.path.join(target, "classes"), os.path.join(target, "test-classes")
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(project, "src", "main", "res")
apk = os.path.join(target, "resources.ap_")


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"spec resource 0x0101\w+ android:attr/(\w+)", out))


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                    j.extractall(into, [n for n in j.namelist() if not n.startswith("META-INF/")])


def mend_values(text, known, dropped):
    # <id name="x"/> is aapt2's form of <item type="id" name="x"/>.
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    # aapt v1 takes a fraction only as an item of format fraction.
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    # Styles' items for android: attributes that the framework lacks.
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in known else "", text)

    def styleable(m):
        seen, body = set(), []
        for attr in re.finditer(r"<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>", m.group(2), re.S):
            a = attr.group(0)
            name = re.search(r'name="([^"]+)"', a).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith("android:"):
                if name[8:] not in known:
                    dropped.setdefault(m.group(1), set()).add(name[8:])
                    continue
                a = re.sub(r'\s*format="[^"]*"', "", a)
            body.append(a)
        return '<declare-styleable name="%s">%s</declare-styleable>' % (m.group(1), "".join(body))

    return re.sub(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', styleable, text, flags=re.S)


def copy_res(src, dst, known, dropped):
    """Copies one library's res, mended for aapt v1; notes in dropped the attributes left out of styleables."""
    texts = {}
    for d in sorted(os.listdir(src)):
        v = re.search(r"-v(\d+)", d)
        if v and int(v.group(1)) >= 30:
            continue
        for f in os.listdir(os.path.join(src, d)):
            path, out = os.path.join(src, d, f), os.path.join(dst, d, f)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if f.endswith(".xml"):
                texts[(d, f)] = re.sub(r"<!--.*?-->", "", open(path, encoding="utf-8").read(), flags=re.S)
            else:
                shutil.copyfile(path, out)
    # Macros (aapt2 only) are inlined where they are used.
    macros = {}
    for key, text in texts.items():
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        texts[key] = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    while any("@macro/" in v for v in macros.values()):
        macros = {k: re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], v) for k, v in macros.items()}
    ids, declared = set(), set()
    for (d, f), text in texts.items():
        text = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
        if d.startswith("values"):
            text = mend_values(text, known, dropped)
            declared.update(re.findall(r'<item type="id" name="([^"]+)"', text))
        else:
            text = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", text)
        ids.update(re.findall(r"@\+?id/([\w.]+)", text))
        with open(os.path.join(dst, d, f), "w", encoding="utf-8") as out:
            out.write(text)
    # Ids used as @id/x before any @+id/x are declared up front.
    os.makedirs(os.path.join(dst, "values"), exist_ok=True)
    with open(os.path.join(dst, "values", "zz_ids.xml"), "w") as out:
        out.write("<resources>%s</resources>\n" % "".join('<item type="id" name="%s"/>' % i for i in sorted(ids - declared)))


def restore_dropped(dropped):
    """Puts the android: attributes dropped for aapt back into the generated styleable arrays, at their index."""
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding="utf-8").read()
            for styleable, names in dropped.items():
                for name in names:
                    m = re.search(r"public static final int\[\] %s = \{([^}]*)\};" % styleable, text)
                    if not m or name not in NEWER_ANDROID_ATTRS:
                        continue
                    values = [v.strip() for v in m.group(1).split(",")]
                    attr_id = NEWER_ANDROID_ATTRS[name]
                    pos = sum(1 for v in values if int(v, 16) < attr_id)
                    values.insert(pos, "0x%08x" % attr_id)
                    text = text[:m.start(1)] + " " + ", ".join(values) + " " + text[m.end(1):]
                    shift = lambda i: i.group(1) + str(int(i.group(2)) + (int(i.group(2)) >= pos)) + ";"
                    text = re.sub(r"(public static int %s_\w+ = )(\d+);" % styleable, shift, text)
                    array = "public static final int[] %s = " % styleable
                    text = text.replace(array, "public static int %s_android_%s = %d;\n    %s" % (styleable, name, pos, array), 1)
            with open(path, "w", encoding="utf-8") as out:
                out.write(text)


def main():
    for d in (work, gen):
        shutil.rmtree(d, ignore_errors=True)
    known, dropped = framework_attrs(), {}
    main_aars = sorted(os.listdir(os.path.join(aars, "main")))
    # The app's res goes through the same copy, which declares its ids up front for public.xml.
    copy_res(app_res, os.path.join(work, "app", "res-v1"), known, dropped)
    res_dirs, packages = [os.path.join(work, "app", "res-v1")], []
    for name in main_aars:
        aar = os.path.join(aars, "main", name)
        unpack_classes(aar, classes)
        lib = os.path.join(work, name[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(lib, [n for n in z.namelist() if n.startswith("res/") or n in ("AndroidManifest.xml", "R.txt")])
        package = re.search(r'package="([^"]+)"', open(os.path.join(lib, "AndroidManifest.xml")).read()).group(1)
        has_r = os.path.exists(os.path.join(lib, "R.txt")) and os.path.getsize(os.path.join(lib, "R.txt")) > 0
        if has_r and package != "androidx.fragment":
            packages.append(package)
        if os.path.isdir(os.path.join(lib, "res")):
            copy_res(os.path.join(lib, "res"), os.path.join(lib, "res-v1"), known, dropped)
            res_dirs.append(os.path.join(lib, "res-v1"))
    for name in sorted(set(os.listdir(os.path.join(aars, "test"))) - set(main_aars)):
        unpack_classes(os.path.join(aars, "test", name), test_classes)

    os.makedirs(gen, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id", "-M", manifest,
           "-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", gen, "-F", apk]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    # The app's R is the committed one.
    os.remove(os.path.join(gen, "ru", "quasafen", "player", "R.java"))
    restore_dropped(dropped)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.quasafen.player\n"
                  % (manifest, apk))


main()
