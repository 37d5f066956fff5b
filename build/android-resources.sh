#!/usr/bin/env bash
# Android resource step, run by Maven in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes, res/ kept),
# then lets aapt build R (calritec.R, com.eltator.pyramidui.R and each library package
# with resources) and the resources package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/classes/com/android/tools" "$T/generated-sources/r" "$T/aar-unpacked"
resargs=(); pkgs="com.eltator.pyramidui"
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  fi
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --custom-package calritec --extra-packages "$pkgs" -F "$T/calritec.ap_"
rm -f "$T/generated-sources/r/calritec/Manifest.java"  # calritec.Manifest is the app's own class
printf 'android_resource_apk=%s\nandroid_merged_assets=%s\n' "$PWD/$T/calritec.ap_" "$PWD/src/main/assets" \
  > "$T/classes/com/android/tools/test_config.properties"
