#!/usr/bin/env bash
# Run by Maven: Capacitor from npm, the AARs' classes, R and the resource APK from aapt,
# and Robolectric's test_config.properties.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm install --no-package-lock --no-audit --no-fund
t=target
rm -rf $t/res $t/r
mkdir -p $t/classes $t/res $t/r $t/test-classes/com/android/tools
res=(-S $cap/res) pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
# aapt v1 knows neither <id name=.../> nor android:lStar (API 31).
find $t/res -path '*/values*/*.xml' -exec sed -i \
  -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -J $t/r -F $t/app.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
P
