#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AndroidX AARs (classes into the class
# folders, res beside ours), runs Debian's aapt (R classes, resource apk) and aidl, and writes the
# config Robolectric reads to find the manifest and the resources.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S "$B/src/main/res")
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$d"
  case $name in
    androidx.test*) dest="$T/test-classes" ;;
    *) dest="$T/classes" ;;
  esac
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true; fi
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -I "$FW" -M "$B/src/main/AndroidManifest.xml" "${res[@]}" \
  -J "$T/generated-sources/r" --custom-package com.seltatra.gaia --extra-packages "$extra" \
  -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.seltatra.gaia
PROPS

if [ -d "$B/src/main/aidl" ]; then
  mapfile -t interfaces < <(grep -rl --include='*.aidl' -E '^[[:space:]]*(oneway[[:space:]]+)?interface' "$B/src/main/aidl")
  if [ ${#interfaces[@]} -gt 0 ]; then
    aidl --lang=java -p "$B/build/framework.aidl" -I "$B/src/main/aidl" -o "$T/generated-sources/aidl" "${interfaces[@]}"
  fi
fi
