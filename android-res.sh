#!/usr/bin/env bash
# Unzips the AARs that Maven copied into target/aar, puts their classes on the class path
# and runs Debian's aapt to make R.java and the resource apk (target/app.ap_) Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res_args=(-S src/main/res)
packages=()
for scope in main test; do
  classes="$T/classes"; [ "$scope" = test ] && classes="$T/test-classes"
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
/usr/bin/aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res_args[@]}" -J "$T/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} -F "$T/app.ap_"
