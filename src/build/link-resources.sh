#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aar,
# puts their classes beside the app's, and links every library's resources and the app's own
# with Debian's aapt2 into target/resources.ap_, generating the libraries' R classes.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
inputs=() packages=()
rm -rf target/generated-sources/r
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    inputs+=(-R "$dir/res.zip")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt2 compile --dir $capacitor/res -o target/capacitor-res.zip
aapt2 compile --dir src/main/res -o target/app-res.zip
mkdir -p target/generated-sources/r
aapt2 link -o target/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay "${inputs[@]}" \
  -R target/capacitor-res.zip -R target/app-res.zip -A $capacitor/assets -A src/main/assets \
  --java target/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
