#!/usr/bin/env bash
# Build step that Maven runs at generate-sources (there is no Android SDK here): unpacks the AARs
# that the dependency plugin copied to target/aar, puts their classes on the main or the test class
# path, compiles the app's and the AARs' resources with Debian's aapt into the R classes and the
# resource package, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
x=$t/aar/x
rm -rf "$x" && mkdir -p "$x" "$t/aar/assets" "$t/aar/ids/values" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=(-S "$top/src/main/res" -S "$t/aar/ids")
packages=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$x/$name
  mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  out=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  # aapt v1 reads neither <id name=".."/> in values nor android: attributes declared with a format.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
done

# Layouts may use @id/x before any @+id/x: declare every such id once.
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$top/src/main/res" "$x"/*/res 2>/dev/null | sort -u |
    sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$t/aar/ids/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A "$t/aar/assets" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/aar/assets
android_custom_package=co.ixnoza.hal.app
PROPS
