"""Patches for Debian's aapt2 (Android 10), used by build/resources.sh.

patch_res.py RES_DIR: inlines each @macro/NAME with its <macro> value and drops the <macro>
elements, and removes <attr name="android:lStar"/> from styleables.
patch_res.py --r-classes DIR: strips comments from the generated R classes and gives each R that
has ColorStateListItem_lStar the field ColorStateListItem_android_lStar, which library code reads.
"""
import pathlib
import re
import sys


def patch_res(res):
    files = list(pathlib.Path(res).glob("values*/*.xml"))
    macros = {}
    for f in files:
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text("utf-8")):
            macros[name] = value
    for f in pathlib.Path(res).rglob("*.xml"):
        text = f.read_text("utf-8")
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
        if new != text:
            f.write_text(new, "utf-8")


def patch_r(root):
    for f in pathlib.Path(root).rglob("R.java"):
        text = f.read_text("utf-8")
        text = re.sub(r"/\*.*?\*/", "", text, flags=re.S)
        text = "\n".join(line for line in text.splitlines() if line.strip())
        text = re.sub(
            r"(public static final int ColorStateListItem_lStar=(\d+);)",
            r"\1 public static final int ColorStateListItem_android_lStar=\2;",
            text,
        )
        f.write_text(text + "\n", "utf-8")


if __name__ == "__main__":
    if sys.argv[1] == "--r-classes":
        patch_r(sys.argv[2])
    else:
        patch_res(sys.argv[1])
