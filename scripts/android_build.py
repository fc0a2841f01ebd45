#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for; pom.xml runs it in generate-sources.

1. Puts the classes of every AAR that Maven copied to target/aars into target/classes, which is on
   the compile and test class paths.
2. Writes the AARs' R classes from their R.txt: the values there are 0, so each (type, name) gets
   an id of its own in package 0x7e, clear of the app's 0x7f ids.
3. Compiles the app's manifest, res and assets with aapt into target/app.ap_ (and its R.java), and
   points Robolectric at them through com/android/tools/test_config.properties.
"""
import pathlib, re, subprocess, zipfile, io

root = pathlib.Path(__file__).resolve().parent.parent
target = root / "target"
classes = target / "classes"
r_dir = target / "generated-sources" / "r"
framework = "/usr/share/android-framework-res/framework-res.apk"


def unpack(jar_bytes):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for name in jar.namelist():
            if not name.endswith("/") and name != "META-INF/MANIFEST.MF":
                out = classes / name
                out.parent.mkdir(parents=True, exist_ok=True)
                out.write_bytes(jar.read(name))


ids = {}
packages = {}
for aar in sorted((target / "aars").glob("*.aar")):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                unpack(z.read(name))
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        lines = z.read("R.txt").decode("utf-8").splitlines() if "R.txt" in z.namelist() else []
    entries = packages.setdefault(package, [])
    for line in lines:
        kind, rtype, name, value = line.split(" ", 3)
        if kind == "int" and rtype != "styleable":
            types = ids.setdefault(rtype, {})
            value = types.setdefault(name, 0x7E000000 | (list(ids).index(rtype) + 1) << 16 | len(types))
            value = hex(value)
        elif kind == "int[]":
            value = "{" + value.strip("{} ") + "}"
        entries.append((rtype, kind, name, value))

for package, entries in packages.items():
    body = ""
    for rtype in sorted({e[0] for e in entries}):
        fields = "".join(f"        public static final {kind} {name} = {value};\n"
                         for t, kind, name, value in entries if t == rtype)
        body += f"    public static final class {rtype} {{\n{fields}    }}\n"
    out = r_dir / package.replace(".", "/") / "R.java"
    out.parent.mkdir(parents=True, exist_ok=True)
    out.write_text(f"package {package};\n\npublic final class R {{\n{body}}}\n")

main = root / "src" / "main"
apk = target / "app.ap_"
subprocess.run(["aapt", "package", "-f", "-M", main / "AndroidManifest.xml", "-S", main / "res",
                "-A", main / "assets", "-I", framework, "-F", apk, "-J", r_dir], check=True)
config = target / "test-classes" / "com" / "android" / "tools" / "test_config.properties"
config.parent.mkdir(parents=True, exist_ok=True)
config.write_text(f"android_merged_manifest={main / 'AndroidManifest.xml'}\n"
                  f"android_merged_assets={main / 'assets'}\n"
                  f"android_resource_apk={apk}\n"
                  "android_custom_package=com.braravel.app\n")
