#!/usr/bin/env bash
# Makes R (for the app and each library) and the resource APKs Robolectric reads, with Debian's aapt.
#   aapt.sh <app target dir> <repo root> <deps target dir>
# target/generated-sources/r: R.java files; target/resources.ap_: the app's compiled manifest and
# resources; target/resources-test.ap_: the same with androidx.activity.ComponentActivity declared
# (createComposeRule launches it; no manifest merger exists here).
set -euo pipefail
out="$1"; root="$2"; deps="$3"
pkg=cn.prilavik.chat
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/generated-sources/r" "$out/aapt/test"
sed "s/\${applicationId}/$pkg/g" "$root/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true" /></application>#' \
  "$out/aapt/AndroidManifest.xml" > "$out/aapt/test/AndroidManifest.xml"
res=(-S "$root/src/main/res")
for d in "$deps"/res/*; do res+=(-S "$d"); done
extra=$(paste -sd: "$deps/packages.txt")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$out/aapt/AndroidManifest.xml" \
  "${res[@]}" --extra-packages "$extra" -I "$fw" -F "$out/resources.ap_"
aapt package -f --auto-add-overlay -M "$out/aapt/test/AndroidManifest.xml" \
  "${res[@]}" -I "$fw" -F "$out/resources-test.ap_"
