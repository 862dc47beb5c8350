#!/bin/sh
# Turns the AARs that maven-dependency-plugin copied to target/aar into what javac and
# Robolectric need: their classes in target/classes, and one resources APK (built by
# Debian's aapt) with R classes for every library that has resources, in target/test-classes.
set -eu
base=$1
target=$base/target
out=$target/aar-unpacked
rm -rf "$out" "$target/aapt-r"
mkdir -p "$out" "$target/aapt-r" "$target/classes" "$target/test-classes/com/android/tools"
res=""
pkgs=""
for aar in "$target"/aar/*.aar; do
  dir=$out/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
# aapt (v1, Android 10) does not know <id name=".."/> nor android:lStar (API 31).
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
       -e '/<attr [^>]*name="android:lStar"/d' "$out"/*/res/values/values.xml
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -J "$target/aapt-r" -F "$target/resources.ap_"
javac -nowarn -d "$target/test-classes" $(find "$target/aapt-r" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
PROPS
