#!/bin/bash
# Build step run by the pom (generate-sources): puts each AAR's classes on the class path
# (unpacked into target/classes), writes compile-time copies of platform classes without the members
# the SDK hides (build/hidden_api.py), points refresh-layout-kernel at androidx (build/jetify.py), makes R for the app and each AAR package with Debian's aapt,
# packs the resource APK, and writes the file by which Robolectric finds the app and the hosts file
# of the tests (loopback only).
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
python3 "$B/build/jetify.py" "$T/classes/com/scwang"
python3 "$B/build/hidden_api.py" "$2" "$T/classes"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -J "$T/generated-sources/r" -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES[@]}" $([ -d "$B/src/main/assets" ] && echo -A "$B/src/main/assets") \
  -I "$FW" -F "$T/resources.ap_" \
  --extra-packages "vn.soltarix.mediapicker${EXTRA:+:$EXTRA}"
printf '127.0.0.1 localhost\n::1 localhost\n' > "$T/hosts"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.britevio.eccalc.ichat
P
