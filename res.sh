#!/bin/bash
# Called by Maven (generate-sources) with Capacitor's src/main: puts the classes of the jars and AARs in
# target/aar onto the class path (target/classes), then packages the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/app.ap_ and writes R.java for the library packages.
set -e
cap=$1 t=target res=() pkgs=(com.getcapacitor.android)
rm -rf $t/aar-res $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/aar-res $t/assets $t/generated-sources/r
for f in $t/aar/*.jar; do unzip -qo "$f" -x 'META-INF/*' -d $t/classes; done
for f in $t/aar/*.aar; do
  d=$t/aar-res/$(basename "$f" .aar)
  unzip -qo "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt1 reads neither <id name="x"/> nor the API 31 attr android:lStar.
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#android:lStar#lStar#g' {} +
  res+=(-S "$d/res")
  pkgs+=($(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml"))
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" "${res[@]}" \
  -A $t/assets -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")" -F $t/app.ap_
