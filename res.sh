#!/usr/bin/env bash
# Build step run by Maven (pom.xml, exec at generate-sources), after the AARs are copied to target/aar:
# puts each AAR's classes on the class path, compiles the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ with the libraries' R classes, and writes the file through
# which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar/x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  out="$T/classes"
  case "$d" in */androidx.test*) out="$T/test-classes" ;; esac
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$T/classes" ] && [ -d "$d/res" ] || continue
  # aapt1 wants <item type="id"> where aapt2's libraries write <id>.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$T/aapt/android-all-14.jar" \
  -S src/main/res "${res[@]}" -m -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# src/main/java/site/torvavio/app/R.java is the app's R.
rm -rf "$T/generated-sources/r/site"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=site.torvavio.app
PROPS
