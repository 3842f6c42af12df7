#!/usr/bin/env bash
# Run by Maven before compiling: installs Capacitor's Android sources from npm, unpacks the AARs that
# Maven copied to target/aar (classes for javac and the tests, res for aapt), packages the resources
# with Debian's aapt into target/app.apk with the libraries' R classes, and tells Robolectric where
# the apk, manifest and assets are. src/main/java/com/evranor/app/R.java is kept as it is.
set -euo pipefail
cd "$(dirname "$0")"
npm install --no-audit --no-fund --silent
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
res=() packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 takes no <id> tag in values.xml
    sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$dir/res/values/values.xml" 2>/dev/null || true
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
rm -rf "$t/assets" "$t/r" && mkdir -p "$t/assets" "$t/r" "$t/test-classes/com/android/tools"
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$t/r" -F "$t/app.apk" \
  --custom-package com.getcapacitor.android --extra-packages "$packages"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' \
  "$t/app.apk" "$PWD/src/main/AndroidManifest.xml" "$t/assets" > "$t/test-classes/com/android/tools/test_config.properties"
