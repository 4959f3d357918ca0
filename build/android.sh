#!/usr/bin/env bash
# Android steps of the Maven build (generate-sources): unpacks the AARs that copy-dependencies left
# in target/aars (classes into target/classes, res to aapt), makes R.java and the resource apk with
# Debian's aapt, points Robolectric at them, and builds the native library missxin with gcc.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
unpacked=$target/aar
gen=$target/generated-sources/r
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked/ids/res/values" "$gen" "$classes" "$target/native" "$target/test-classes/com/android/tools"

resources=()
packages=()
# Test-scope AARs are unpacked too: Robolectric reads androidx.test's monitor classes from them.
for aar in "$target"/aars/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' module-info.class 2>/dev/null
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -f "$dir/R.txt" ] && awk '$2 == "id" {print $3}' "$dir/R.txt" >> "$unpacked/ids.txt"
  [ -d "$dir/res" ] || continue
  # aapt v1 (API 29) reads these resources only after four mechanical edits.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
    -e 's/<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")/<attr \1/g' \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
  resources+=(-S "$dir/res")
done
{
  echo '<resources>'
  sort -u "$unpacked/ids.txt" | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$unpacked/ids/res/values/ids.xml"

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resources[@]}" -S "$unpacked/ids/res" -I "$framework" -J "$gen" -F "$target/resources.apk"

# The libraries' compiled classes read their own R classes: one small R per library package whose
# nested classes extend the app's (made non-final), so every id resolves to the app's value.
appR=$gen/com/brarolix/xin/R.java
sed -i 's/public static final class/public static class/' "$appR"
types=$(sed -n 's/^ *public static class \([a-z_]*\) {.*/\1/p' "$appR")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
  [ "$pkg" = com.brarolix.xin ] && continue
  mkdir -p "$gen/${pkg//.//}"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends com.brarolix.xin.R.$t {}"; done
    echo "}"
  } > "$gen/${pkg//.//}/R.java"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.brarolix.xin
EOF

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/src/main/c/missxin.c" -o "$target/native/libmissxin.so"
