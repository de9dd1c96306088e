#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources).
# usage: android-res.sh <basedir> <build-dir> <framework.jar|apk for aapt -I>
#  - unzips each AAR that maven-dependency-plugin copied to <build-dir>/aar/ and puts its
#    classes.jar + libs/*.jar contents into <build-dir>/classes (so javac/kotlinc/surefire see them)
#  - makes the AARs' res digestible by aapt 1 (Debian's aapt 10 knows no aapt2-only syntax)
#  - runs aapt: R.java for the app and every library package that has resources
#    (-> <build-dir>/generated-sources/r), resource apk for Robolectric (-> <build-dir>/android/resources.ap_)
#  - writes com/android/tools/test_config.properties into <build-dir>/test-classes
set -euo pipefail
base=$1 out=$2 framework=$3
main=$base/src/main aar=$out/aar gen=$out/generated-sources/r and=$out/android
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt" >&2; exit 1; }
mkdir -p "$gen" "$and/ids/values" "$out/classes" "$out/test-classes/com/android/tools"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$main/AndroidManifest.xml" | head -1)
res=() pkgs=()
for f in "$aar"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$out/classes"
    done
    # aapt2-only syntax -> aapt 1: <id name="x"/> and format= on references to android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} + 2>/dev/null || true
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # an R class for each library package, except those whose R.txt is empty (no resources used)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && { [ -s "$d/R.txt" ] || [ ! -e "$d/R.txt" ]; }; then
    pkgs+=("$p")
  fi
done
# aapt 1 cannot resolve @id/x used before @+id/x in the same file: declare every @+id up front
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$main/res" "$aar"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u \
    | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$and/ids/values/ids.xml"

assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
rm -f "$and/resources.ap_"; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" -S "$and/ids" "${assets[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -F "$and/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$and/resources.ap_
android_custom_package=$app_pkg
EOF
