#!/bin/sh
# Unpacks the AARs that Maven copied, puts their classes on the class paths and has Debian's
# aapt make R (for the app and for each library package) and the resource package.
# Usage: android-resources.sh <basedir> <target dir>
set -e
base="$1"; target="$2"
for f in $(find "$target/aars" "$target/test-aars" -name '*.aar'); do
  d="${f%.aar}"
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$f")
done
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$base/src/main/assets"
for j in $(find "$target/aars" -name classes.jar -o -path '*/libs/*.jar'); do (cd "$target/classes" && jar xf "$j"); done
for j in $(find "$target/test-aars" -name classes.jar); do (cd "$target/test-classes" && jar xf "$j"); done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
res=""; pkgs=""
for m in $(find "$target/aars" -name AndroidManifest.xml | sort); do
  d=$(dirname "$m")
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m")"
done
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" --auto-add-overlay \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/atlastimobile.ap_"
