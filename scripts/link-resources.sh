#!/usr/bin/env bash
# Unpacks the AndroidX, Material and Play services AARs ($1/aar) into $1/classes and links their resources with the
# app's by aapt into R ($1/generated-sources/r) and $1/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
build=${1:-target}
out=$build/aar-unpacked
mkdir -p "$out" "$build/classes" "$build/generated-sources/r"
res_args=()
packages=()
for aar in "$build"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$build/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$build/generated-sources/r" --extra-packages "$extra" \
  -F "$build/resources.ap_"
