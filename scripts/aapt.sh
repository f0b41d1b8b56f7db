#!/usr/bin/env bash
# Unzips each AAR's classes into target/classes, makes R for the AAR packages and the project's own R packages
# (not com.zalvotec.Common, whose R is hand-written), and links the one resource set once per app manifest;
# PhotoEffects' own resources (src/PhotoEffects/res: its name, drawer, selection menu, settings) take precedence in its link.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/generated-sources/r
args=(); pkgs=(com.zalvotec.BitmapEditor com.zalvotec.ImageSearchActivity com.solvelin.appsupport com.solvelin.TextureEditor com.solvelin.ads_admob com.zalvotec.ads)
for a in $t/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"; done
for d in $t/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $fw \
  -J $t/generated-sources/r -F $t/resources.ap_
link() { # manifest, apk, package, the app's own resources linked before the shared ones (optional)
  aapt package -f --auto-add-overlay --no-version-vectors -M "$1" ${4:+-S "$4"} -S src/main/res "${args[@]}" -A src/main/assets \
    -I $fw -F "$2"
  mkdir -p $t/robolectric/$3/com/android/tools
  printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$PWD/$2" "$PWD/$1" "$3" > $t/robolectric/$3/com/android/tools/test_config.properties
}
link src/main/AndroidManifest.xml $t/PhotoEditor.ap_ com.zalvotec.PhotoEditor
link src/PhotoEffects/AndroidManifest.xml $t/PhotoEffects.ap_ com.solvelin.PhotoEffects src/PhotoEffects/res
