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
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/services/*'
      # Service files of the same name in several libraries are merged, not overwritten.
      unzip -qo "$dir/classes.jar" 'META-INF/services/*' -d "$dir/jar" 2>/dev/null && for sf in "$dir"/jar/META-INF/services/*; do
        mkdir -p "$T/classes/META-INF/services"; { cat "$sf"; echo; } >> "$T/classes/META-INF/services/${sf##*/}"
      done
    fi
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
printf 'android_resource_apk=%s\nandroid_merged_assets=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/calritec.ap_" \
  "$PWD/src/main/assets" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/classes/com/android/tools/test_config.properties"
