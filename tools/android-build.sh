#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that
# dependency:copy-dependencies put in target/aar, merges their classes into
# target/classes, compiles the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_, and writes the R classes of the libraries and
# the Robolectric test config. The app's own R.java is hand-written and kept.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/aar-x" "$T/aar-res" "$T/generated-sources/r" "$T/gen-r"

res_args=(-S src/main/res)
extra=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$T/aar-res/$name"; cp -r "$dir/res" "$T/aar-res/$name"
    # This aapt rejects the short form <id name="x"/>.
    find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$T/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core uses android:lStar (API 31), absent from the API 29 framework-res.apk:
# a tiny resource APK for package "android" defines it with its real id.
L="$T/lstar"
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

rm -rf "$T/gen-r"; mkdir -p "$T/gen-r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$L/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$T/gen-r" -F "$T/resources.ap_"

# The app's R.java is the hand-written one; only the libraries' R classes are compiled from here.
rm -rf "$T/generated-sources/r"; cp -r "$T/gen-r" "$T/generated-sources/r"
rm -rf "$T/generated-sources/r/uk"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uk.dravifen.glucose.healthbridge
PROPS
