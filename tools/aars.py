#!/usr/bin/env python3
"""Build step for the AARs that Maven fetches but puts on no class path.

usage: aars.py CLASSPATH_FILE WORK_DIR [--classes DIR [--main MAIN_CLASSPATH_FILE --test-classes DIR]] [--test-config DIR]

CLASSPATH_FILE is what `mvn dependency:build-classpath` wrote; its .aar entries are unpacked into
WORK_DIR/aar/<name> and their classes.jar (and libs/*.jar) listed in WORK_DIR/aar-jars.txt. With --classes
those jars are unpacked into DIR (once per clean DIR); with --main, those of AARs not in MAIN_CLASSPATH_FILE
go to the --test-classes DIR instead. The libraries' res/ are rewritten so that Debian's aapt 1
takes them (see BUILD-NOTES), then compiled with src/main/res into WORK_DIR/resources.ap_, and R.java for
the app package and every library package lands in WORK_DIR/r. --test-config writes
com/android/tools/test_config.properties for Robolectric under DIR.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.eltarex.wallpaper.dotswallapaper"


def unpack(aar, dest):
    stamp = os.path.join(dest, ".stamp")
    if os.path.exists(stamp) and open(stamp).read() == aar:
        return
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    open(stamp, "w").write(aar)


def package_of(manifest):
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def too_new(folder):
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in folder.split("-")[1:])


def rewrite_values(text):
    text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro name="[^"]+">.*?</macro>', "", text, flags=re.S)

    def dedupe(m):
        seen, out = set(), []
        for line in re.split(r"(?=<attr )", m.group(0)):
            a = re.match(r'<attr name="([^"]+)"\s*/>', line)
            if a and a.group(1) in seen:
                line = line[a.end():]
            elif a:
                seen.add(a.group(1))
            out.append(line)
        return "".join(out)
    return re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, text, flags=re.S)


def rewrite_res(src, dst, macros):
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            if not name.endswith(".xml"):
                shutil.copy(path, os.path.join(dst, folder, name))
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            if folder.startswith("values"):
                text = rewrite_values(text)
            elif folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, name), "w", encoding="utf-8").write(text)


def main(argv):
    cp_file, work = argv[0], os.path.abspath(argv[1])
    opts = dict(zip(argv[2::2], argv[3::2]))
    aars = [p for p in open(cp_file).read().strip().split(os.pathsep) if p.endswith(".aar")]
    libs = []
    for aar in sorted(aars):
        dest = os.path.join(work, "aar", os.path.basename(aar)[:-4])
        unpack(aar, dest)
        libs.append(dest)
    main = open(opts["--main"]).read() if "--main" in opts else None
    jars = []
    for aar, lib in zip(sorted(aars), libs):
        mine = [os.path.join(lib, "classes.jar")] if os.path.exists(os.path.join(lib, "classes.jar")) else []
        if os.path.isdir(os.path.join(lib, "libs")):
            mine += [os.path.join(lib, "libs", j) for j in sorted(os.listdir(os.path.join(lib, "libs")))]
        jars += mine
        for jar in mine if "--classes" in opts else []:
            dest = opts["--classes"] if main is None or aar in main else opts["--test-classes"]
            stamp = os.path.join(dest, "META-INF", "aars", os.path.basename(lib) + "-" + os.path.basename(jar))
            if os.path.exists(stamp):  # once per clean build: the compilers then overwrite what the project defines
                continue
            with zipfile.ZipFile(jar) as z:
                z.extractall(dest, [n for n in z.namelist() if n != "META-INF/MANIFEST.MF"])
            os.makedirs(os.path.dirname(stamp), exist_ok=True)
            open(stamp, "w").close()
    open(os.path.join(work, "aar-jars.txt"), "w").write(os.pathsep.join(jars))

    macros, res_dirs, packages = {}, [], []
    for lib in libs:
        for values in (os.path.join(lib, "res", d) for d in ["values"]):
            for f in os.listdir(values) if os.path.isdir(values) else []:
                for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', open(os.path.join(values, f), encoding="utf-8").read(), re.S):
                    macros[m.group(1)] = m.group(2).strip()
    shutil.rmtree(os.path.join(work, "res"), ignore_errors=True)
    for lib in libs:
        pkg = package_of(os.path.join(lib, "AndroidManifest.xml"))
        if os.path.exists(os.path.join(lib, "R.txt")) and os.path.getsize(os.path.join(lib, "R.txt")) and pkg:
            packages.append(pkg)
        if os.path.isdir(os.path.join(lib, "res")) and os.listdir(os.path.join(lib, "res")):
            dst = os.path.join(work, "res", os.path.basename(lib))
            rewrite_res(os.path.join(lib, "res"), dst, macros)
            res_dirs.append(dst)

    manifest = os.path.abspath("src/main/AndroidManifest.xml")
    app_res = [os.path.abspath("src/main/res")]
    assets = os.path.join(work, "assets")
    os.makedirs(assets, exist_ok=True)
    r_dir, ap = os.path.join(work, "r"), os.path.join(work, "resources.ap_")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    extra = sorted(set(packages) - {APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-J", r_dir, "-M", manifest,
           "-I", FRAMEWORK, "-F", ap, "-A", assets, "--extra-packages", ":".join(extra)]
    for d in app_res + res_dirs:
        cmd += ["-S", d]
    if subprocess.run(cmd).returncode:
        sys.exit("aapt failed")
    for root, _, files in os.walk(r_dir):  # core reads ColorStateListItem_android_lStar: point it at lStar
        for f in files:
            text = open(os.path.join(root, f), encoding="utf-8").read()
            text = re.sub(r"( +public static final int (\w+)_lStar = (\d+);\n)", lambda m: m.group(1) if m.group(2) + "_android_lStar" in text
                          else m.group(1) + "        public static final int %s_android_lStar = %s;\n" % (m.group(2), m.group(3)), text)
            open(os.path.join(root, f), "w", encoding="utf-8").write(text)
    if "--test-config" in opts:
        d = os.path.join(opts["--test-config"], "com", "android", "tools")
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, "test_config.properties"), "w") as f:
            f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n"
                    % (ap, manifest, assets, APP_PACKAGE))


if __name__ == "__main__":
    main(sys.argv[1:])
