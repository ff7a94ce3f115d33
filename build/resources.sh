#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aar-files, puts their classes on the class path (target/classes; androidx.test's in
# target/test-classes), links their resources and the app's with Debian's aapt2 into
# target/resources.ap_ (ids kept from src/main/java/.../R.java), writes the R classes of the library
# packages and the file through which Robolectric finds the manifest and the resources.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
work=$t/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$work" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

packages=()
overlays=()
material=""
for file in "$t"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$file" -d "$dir"
    classes=$t/classes
    case "$name" in monitor-*) classes=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt2 here is Android 10's: no res-v30+ folders, no <macro>, no android:lStar.
      find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      python3 "$base/build/patch_res.py" "$dir/res"
      aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    fi
    touch "$dir/.done"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -f "$dir/res.zip" ]; then
    packages+=("$package")
    case "$name" in material-*) material=$dir/res.zip ;; *) overlays+=(-R "$dir/res.zip") ;; esac
  fi
done
[ -n "$material" ] && overlays+=(-R "$material")

rm -rf "$t/app-res" && mkdir -p "$t/app-res"
aapt2 compile --dir "$base/src/main/res" -o "$t/app-res/res.zip"

# The ids of src/main/java/com/belratec/rjdviewer/R.java, as aapt2's stable ids.
awk '
  /static final class [a-z_]+/ { match($0, /class [a-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
  type != "styleable" && /public static int [A-Za-z_0-9]+ = 0x/ {
    name = $4; if (type == "style") gsub("_", ".", name)
    sub(";", "", $6); print "com.belratec.rjdviewer:" type "/" name " = " $6
  }' "$base/src/main/java/com/belratec/rjdviewer/R.java" > "$t/stable-ids.txt"

rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$t/resources.ap_" -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${overlays[@]}" -R "$t/app-res/res.zip" --stable-ids "$t/stable-ids.txt" \
  --java "$t/generated-sources/r" --extra-packages "$extra" --no-version-vectors
# R.java in the sources is the app's own; the generated one would clash with it.
rm -f "$t/generated-sources/r/com/belratec/rjdviewer/R.java"
python3 "$base/build/patch_res.py" --r-classes "$t/generated-sources/r"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.belratec.rjdviewer
PROPS
