#!/usr/bin/env bash
# generate-sources step, run in target/: unpacks the AARs (classes into target/classes, the test
# AARs' classes into target/test-aar-x/classes), links the resources with aapt into R and
# resources.ap_, and tells Robolectric where the manifest and the resources are.
# Usage: android-resources.sh <project dir> <framework-res.apk>
set -e
base=$1; framework=$2
rm -rf aar-x test-aar-x generated-sources/r
mkdir -p aar-x test-aar-x/classes classes generated-sources/r test-classes/com/android/tools
for a in aar/*.aar; do
    d=aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*' || [ $? = 11 ]
done
for a in test-aar/*.aar; do
    d=test-aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    unzip -qo "$d/classes.jar" -d test-aar-x/classes -x 'META-INF/*' || [ $? = 11 ]
done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar-x/*/AndroidManifest.xml | paste -sd:)
resources=()
for r in aar-x/*/res; do [ -d "$r" ] && resources+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -A "$base/src/main/assets" -I "$framework" --extra-packages "$packages" -J generated-sources/r -F resources.ap_
# src/main/java/sts/ch/Manifest.java is the one Manifest class
rm -f generated-sources/r/sts/ch/Manifest.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=sts.ch\n' \
    "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
