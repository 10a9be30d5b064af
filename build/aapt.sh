#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/, puts their classes on the class paths, and makes
# R and the resources file with Debian's aapt; then tells Robolectric where the app's files are.
set -euo pipefail
t=target
res=() pkgs=it.lantano.eselloperatore
unpack() { # $1 folder of AARs, $2 classes folder
  mkdir -p "$2"
  for aar in $(find "$t/$1" -name '*.aar' 2>/dev/null | sort); do
    d=$t/aar-x/$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$aar" .aar); rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ "$1" = aar ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
}
unpack aar "$t/classes"
unpack test-aar "$t/test-classes"
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/esell.ap_" --extra-packages "$pkgs"
cfg=$t/test-classes/com/android/tools
mkdir -p "$cfg"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=it.lantano\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/esell.ap_" > "$cfg/test_config.properties"
