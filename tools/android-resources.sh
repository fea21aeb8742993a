#!/usr/bin/env bash
# The resource step that Android's Gradle plugin does, for Maven (pom.xml runs it at
# generate-sources): puts each AAR's classes into target/classes, links the app's, Capacitor's
# and the AARs' resources with Debian's aapt into R and a resource apk, merges Capacitor's assets
# with the app's, and tells Robolectric where all three are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor
rm -rf $t/aar $t/generated-sources/r $t/merged-assets
mkdir -p $t/aar $t/aapt $t/classes $t/generated-sources/r $t/merged-assets $t/test-classes/com/android/tools

res=(-S src/main/res -S $cap/android/capacitor/src/main/res)
packages=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 knows neither API 31's android:lStar nor aapt 2's <id name="x"/> tag.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

cp -r $cap/android/capacitor/src/main/assets/. src/main/assets/. $t/merged-assets/
# aapt 1 (API 29) refuses the foregroundServiceType values microphone and shortService;
# Robolectric reads the real manifest.
sed -E 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A $t/merged-assets --extra-packages "$packages" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/merged-assets
PROPS
