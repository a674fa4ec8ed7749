#!/usr/bin/env bash
# Builds the app's assets and runs Debian's aapt on the manifest, res/ and those assets.
# Usage: assets.sh <target dir> <framework-res.apk> <release file>
# In <target>/asset-jars the build has copied every jar the app bundles, under its asset name.
# Makes <target>/assets (runtime.zip, runtime16k.zip, jars-index.properties, jars/<name>),
# <target>/generated-sources/aapt (R.java) and <target>/resources.ap_.
set -euo pipefail
target=$1 framework=$2 release=$3
here=$(cd "$(dirname "$0")" && pwd)
assets=$target/assets
rm -rf "$assets" && mkdir -p "$assets/jars" "$target/generated-sources/aapt" "$target/runtime"
# The Java runtime is this machine's: each runtime archive only holds its release file.
if [ -f "$release" ]; then cp "$release" "$target/runtime/release"; else echo 'JAVA_VERSION="17"' > "$target/runtime/release"; fi
for zip in runtime.zip runtime16k.zip; do jar --create --no-manifest --file "$assets/$zip" -C "$target/runtime" release; done
index=$assets/jars-index.properties
: > "$index"
for jar in "$target"/asset-jars/*.jar; do
  [ -e "$jar" ] || continue
  name=$(basename "$jar")
  cp "$jar" "$assets/jars/$name"
  echo "$name.sha256=$(sha256sum "$jar" | cut -d' ' -f1)" >> "$index"
  echo "$name.bytes=$(stat -c %s "$jar")" >> "$index"
done
aapt package -f -m -J "$target/generated-sources/aapt" -M "$here/src/main/AndroidManifest.xml" \
  -S "$here/src/main/res" -A "$assets" -I "$framework" -F "$target/resources.ap_"
# androidx.test:monitor (Robolectric's test dependency) is an AAR: its classes.jar joins the test class path.
if [ -f "$target/monitor/monitor.aar" ]; then (cd "$target/monitor" && jar xf monitor.aar classes.jar); fi
