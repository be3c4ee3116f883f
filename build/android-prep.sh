#!/usr/bin/env bash
# Prepares the Android parts of the Maven build: the source tree less the files not yet in the build,
# the AARs' classes on the class path, R and the resource apk from Debian's aapt, and Robolectric's config.
# Usage: android-prep.sh BASEDIR BUILD_DIR "EXCLUDED FILES"
set -euo pipefail
BASE="$1"; OUT="$2"; EXCLUDED="${3:-}"
APP_PACKAGE=cn.vellelor.edu.paint
EXTRA_R_PACKAGES=cn.welrara.baselib:com.welrara.top.ad_sdk
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. the sources that are in the build
rm -rf "$OUT/java"; mkdir -p "$OUT/java"
cp -r "$BASE/src/main/java/." "$OUT/java/"
for f in $EXCLUDED; do rm -f "$OUT/java/$f"; done

# 2. AAR classes and resources
mkdir -p "$OUT/classes" "$OUT/test-classes" "$OUT/aar-x"
RES_ARGS=(); PKGS="$EXTRA_R_PACKAGES"
for kind in aar aar-test; do
  for a in "$OUT/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d="$OUT/aar-x/$(basename "$a" .aar)"
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$a" -d "$d"; fi
    dest="$OUT/classes"; [ "$kind" = aar-test ] && dest="$OUT/test-classes"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ "$kind" = aar ]; then
      [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && PKGS="$PKGS:$p"
    fi
  done
done

# 3. R and the resource apk
ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
  "${ASSETS[@]}" --extra-packages "$PKGS" -I "$FRAMEWORK" -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"

# 4. Robolectric's build-system properties
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
