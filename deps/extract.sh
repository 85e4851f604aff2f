#!/usr/bin/env bash
# Takes the fetched AARs apart for the app's build: classes.jar -> jars/<artifact>-<version>.jar,
# libs/*.jar -> jars/<artifact>-<version>-<name>.jar, res -> res/<artifact>, the package of each
# AAR's manifest -> packages.txt (for aapt's --extra-packages). Plain jars are copied to jars/.
set -euo pipefail
out="$1"
cd "$out"
# Already taken apart from the same files: leave them be (other builds may be reading them).
stamp=$(ls -l fetched | md5sum | cut -d' ' -f1)
if [ -f jars/.stamp ] && [ "$(cat jars/.stamp)" = "$stamp" ] && [ -f packages.txt ]; then exit 0; fi
rm -rf jars res manifests packages.txt.tmp
mkdir -p jars res manifests
for f in fetched/*.jar; do cp "$f" jars/; done
for f in fetched/*.aar; do
  name=$(basename "$f" .aar)
  tmp=$(mktemp -d)
  unzip -q -o "$f" -d "$tmp"
  if [ -f "$tmp/classes.jar" ]; then cp "$tmp/classes.jar" "jars/$name.jar"; fi
  if [ -d "$tmp/libs" ]; then for l in "$tmp"/libs/*.jar; do [ -f "$l" ] && cp "$l" "jars/$name-$(basename "$l")"; done; fi
  cp "$tmp/AndroidManifest.xml" "manifests/$name.xml"
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    cp -r "$tmp/res" "res/$name"
    # Two forms Debian's aapt rejects: <id name="x"/> and android:lStar (API 31).
    grep -rl '<id name=' "res/$name" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' || true
    grep -rl 'android:lStar' "res/$name" | xargs -r sed -i -E '/android:lStar/d' || true
    sed -n -E 's/.*package="([^"]+)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> packages.txt.tmp
  fi
  rm -rf "$tmp"
done
sort -u packages.txt.tmp > packages.txt
rm -f packages.txt.tmp
echo "$stamp" > jars/.stamp
