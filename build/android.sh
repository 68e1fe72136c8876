#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar (and the test ones to
# target/aar-test), puts their classes where javac and the tests find them, and runs Debian's
# aapt to make R (the app's package and each library's) and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-x" "$T/aar-test-x" && mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
unpack() { # $1 = folder of AARs, $2 = where their classes go, $3 = where they are unpacked
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$3/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
  done
}
unpack "$T/aar" "$T/classes" "$T/aar-x"
unpack "$T/aar-test" "$T/test-classes" "$T/aar-test-x"
args=() packages=()
for d in "$T"/aar-x/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
