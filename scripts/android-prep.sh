#!/bin/bash
# Unpacks the AARs onto the class path (target/classes) and makes R with Debian's aapt.
# Run by Maven in generate-sources (see pom.xml); see ../shared/ANDROID-BUILD.md.
set -e
cd "$(dirname "$0")/../target"
rm -rf aarx && mkdir -p aarx generated-sources/r classes
for f in aars/*.aar; do
  n=$(basename "$f" .aar); unzip -qo "$f" -d "aarx/$n"
  [ -f "aarx/$n/classes.jar" ] && unzip -qo "aarx/$n/classes.jar" -d classes -x 'META-INF/MANIFEST.MF'
  for j in aarx/$n/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/MANIFEST.MF'; done
done
sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' aarx/*/res/values*/*.xml
S=""; PK=""
for d in aarx/*; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && PK="$PK:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ --extra-packages "${PK#:}"
mkdir -p test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.selronix.player\n' \
  "$PWD/resources.ap_" "$(cd ..; pwd)/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
