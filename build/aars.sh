#!/usr/bin/env bash
# Unpacks the support library's aars (copied by maven-dependency-plugin) into target/classes and
# runs aapt over src/main/res and each aar's res/, making R (final ids) and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-libs"
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aars/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "../$name.aar")
  fi
  if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "../aars/$name/classes.jar"); fi
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd "$t/classes" && jar xf "$(realpath "$lib")"); done
  rm -rf "$t/classes/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$t"/test-aars/*monitor*.aar; do
  [ -f "$aar" ] || continue
  rm -rf "$t/test-aars/monitor"; mkdir -p "$t/test-aars/monitor"
  (cd "$t/test-aars/monitor" && jar xf "$(realpath "../$(basename "$aar")")")
  cp "$t/test-aars/monitor/classes.jar" "$t/test-libs/monitor.jar"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml $([ -d src/main/assets ] && echo -A src/main/assets) \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
