#!/bin/bash
# Run by Maven (antrun, generate-sources) after copy-dependencies has put the AARs in target/aar:
# unpacks them, puts their classes in target/classes, and packs the app's, Capacitor's and the
# AARs' resources with Debian's aapt into target/resources.ap_ (what Robolectric reads), with an
# R class for each library in target/gen. The app keeps its own hand-written R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/gen
mkdir -p $T/aar-x $T/gen $T/classes
res=()
pkgs=com.getcapacitor.android
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# This aapt (Android 10) reads <id name="x"/> in values as an error, and does not know API 31's
# android:lStar: another framework attribute takes its place, and its field gets the name back.
find $T/aar-x -path '*/res/values*' -name '*.xml' \
    -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
sed -i 's#<attr name="android:lStar"/>#<attr name="android:minHeight"/>#' $T/aar-x/core/res/values/values.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res -S $CAP/res "${res[@]}" -A $CAP/assets \
    -F $T/resources.ap_ -J $T/gen --extra-packages "$pkgs"
rm $T/gen/app/zalvetia/reader/R.java
sed -i 's/ColorStateListItem_android_minHeight/ColorStateListItem_android_lStar/' $T/gen/androidx/core/R.java
