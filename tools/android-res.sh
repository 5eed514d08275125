#!/usr/bin/env bash
# Turns the AARs Maven resolved into something javac, aapt and Robolectric can use.
# Called by exec-maven-plugin in generate-sources (see pom.xml); can also be run by hand after
# `mvn initialize`.
#
#   android-res.sh <basedir> <build-dir> <app-package> [<own-packages>]
#
# Inputs (written by maven-dependency-plugin:build-classpath in the initialize phase):
#   <build-dir>/aars-main.txt   ':'-separated paths of compile/runtime-scope AARs, in Maven's order
#   <build-dir>/aars-test.txt   ':'-separated paths of test-scope AARs (androidx.test:monitor, ...)
# Outputs:
#   <build-dir>/aars/NNN-<name>/          each main AAR unpacked (classes.jar, res/, AndroidManifest.xml, R.txt, ...)
#   <build-dir>/test-aars/NNN-<name>/     each test AAR unpacked
#   <build-dir>/classes/                  classes of every main AAR (classes.jar + libs/*.jar), so javac and
#                                         surefire see them (target/classes is on both class paths)
#   <build-dir>/test-classes/             classes of every test AAR
#   <build-dir>/generated-sources/r/      R.java for the app package and for every AAR package that has resources
#   <build-dir>/resources.ap_             resource APK (resources.arsc + binary manifest + res/) for Robolectric
#   <build-dir>/test-classes/com/android/tools/test_config.properties   tells Robolectric where the above are
#   <build-dir>/R.txt                     all resource symbols and ids (aapt --output-text-symbols)
# Environment overrides: AAPT (default aapt), ANDROID_FRAMEWORK_RES (default
# /usr/share/android-framework-res/framework-res.apk), ANDROID_MANIFEST, ANDROID_RES_DIR, ANDROID_ASSETS_DIR.
# Needs: bash, unzip, sha1sum, aapt + android-framework-res (Debian: apt-get install -y aapt android-framework-res unzip).
set -euo pipefail

BASEDIR=${1:?basedir}
TARGET=${2:?build dir}
APP_PKG=${3:?app package}
# Further packages of this project that get the same R (":"-separated), e.g. an in-app SDK.
OWN_PKGS=${4:-}

# Gradle-style layout by default; override for an Eclipse-style tree (AndroidManifest.xml, res/, assets/ at the top).
MANIFEST=${ANDROID_MANIFEST:-$BASEDIR/src/main/AndroidManifest.xml}
APP_RES=${ANDROID_RES_DIR:-$BASEDIR/src/main/res}
APP_ASSETS=${ANDROID_ASSETS_DIR:-$BASEDIR/src/main/assets}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

die() { echo "android-res.sh: $*" >&2; exit 1; }
command -v "$AAPT" >/dev/null 2>&1 || die "aapt not found (apt-get install -y aapt android-framework-res)"
[ -f "$FRAMEWORK_RES" ] || die "$FRAMEWORK_RES missing (apt-get install -y android-framework-res)"
command -v unzip >/dev/null 2>&1 || die "unzip not found (apt-get install -y unzip)"
[ -f "$MANIFEST" ] || die "$MANIFEST missing"

# unpack_all <list-file> <unpack-root> <classes-dir>; prints the unpacked dirs in Maven's order
unpack_all() {
  local list=$1 root=$2 classes=$3 i=0 aar name dir
  rm -rf "$root"; mkdir -p "$root" "$classes"
  [ -s "$list" ] || return 0
  local dirs=()
  while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    i=$((i + 1))
    # e.g. .../com/android/support/design/28.0.0/design-28.0.0.aar -> 017-support-design-28.0.0
    name=$(printf '%03d-%s-%s' "$i" "$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")" "$(basename "$aar" .aar)")
    dir=$root/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dirs+=("$dir")
  done < <(tr ':' '\n' < "$list")
  # Extract classes last-to-first so that, as on a class path, the first AAR wins on duplicate classes
  # (support-compat 28 and androidx.core 1.0 both ship android.support.v4.os.ResultReceiver etc.).
  local k jar
  for ((k = ${#dirs[@]} - 1; k >= 0; k--)); do
    for jar in "${dirs[$k]}/classes.jar" "${dirs[$k]}"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$classes"
    done
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  printf '%s\n' "${dirs[@]}"
}

mapfile -t MAIN_AARS < <(unpack_all "$TARGET/aars-main.txt" "$TARGET/aars" "$TARGET/classes")
mapfile -t TEST_AARS < <(unpack_all "$TARGET/aars-test.txt" "$TARGET/test-aars" "$TARGET/test-classes")

# -S: app res first (highest priority), then each AAR's res in Maven's order.
# A res tree identical to one already added is skipped: play-services 17 pulls androidx 1.0.0, whose
# core/coordinatorlayout res are byte-identical to support-compat/coordinatorlayout 28.0.0, and aapt
# rejects the second definition of each enum/flag attr ("already defined with incompatible format").
RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
declare -A SEEN_RES=()
# --extra-packages: every AAR package whose R.txt is not empty (its classes may read <pkg>.R).
PKGS=()
[ -n "$OWN_PKGS" ] && IFS=: read -r -a PKGS <<< "$OWN_PKGS"
for d in "${MAIN_AARS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    h=$(cd "$d/res" && find . -type f | LC_ALL=C sort | xargs sha1sum | sha1sum | cut -d' ' -f1)
    if [ -z "${SEEN_RES[$h]:-}" ]; then SEEN_RES[$h]=1; RES_ARGS+=(-S "$d/res"); fi
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | awk 'NF && !seen[$0]++' | paste -sd: -)

# -A: app assets, then any AAR assets (none of this project's AARs ship any).
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS+=(-A "$APP_ASSETS")
for d in "${MAIN_AARS[@]}"; do
  [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ] && ASSET_ARGS+=(-A "$d/assets")
done

GEN=$TARGET/generated-sources/r
GEN_TMP=$TARGET/generated-sources/r.tmp
rm -rf "$GEN_TMP"; mkdir -p "$GEN" "$GEN_TMP"
APK=$TARGET/resources.ap_

# One aapt run: R.java for the app package (final ids, so `switch (id) { case R.id.x: }` compiles)
# and the same R for every library package; plus the resource APK Robolectric loads.
"$AAPT" package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MANIFEST" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN_TMP" \
  --custom-package "$APP_PKG" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  --output-text-symbols "$TARGET" \
  -F "$APK"

# Copy only the R.java files that changed, so an unchanged R does not make javac recompile everything.
(cd "$GEN_TMP" && find . -name '*.java') | while IFS= read -r f; do
  if ! cmp -s "$GEN_TMP/$f" "$GEN/$f"; then mkdir -p "$(dirname "$GEN/$f")"; cp "$GEN_TMP/$f" "$GEN/$f"; fi
done
(cd "$GEN" && find . -name '*.java') | while IFS= read -r f; do [ -f "$GEN_TMP/$f" ] || rm -f "$GEN/$f"; done
rm -rf "$GEN_TMP"

CONF_DIR=$TARGET/test-classes/com/android/tools
mkdir -p "$CONF_DIR"
cat > "$CONF_DIR/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: ${#MAIN_AARS[@]} AARs (+${#TEST_AARS[@]} test), R for $APP_PKG + $(printf '%s' "$EXTRA" | tr ':' '\n' | grep -c .) library packages, $APK"
