#!/usr/bin/env bash
# Links src/main/res with the resources of the AARs that Maven copied into target/aars, using
# Debian's aapt against its framework-res.apk; writes R.java for the app and for every library
# package, the linked resources for Robolectric, and one jar of all the AARs' classes.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/test-config/com/android/tools"
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
  d=${a%.aar}
  n=$(basename "$d")
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$a")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$t/aar-res/$n"
  # aapt 10 reads neither <id name=".."/>, a format on an android: attr, nor forward "@id/" references
  find "$t/aar-res/$n" -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's/<id name="\([^"]*\)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' \
    -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
    -e 's/"@id\//"@+id\//g'
  res+=(-S "$t/aar-res/$n")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.cardview's R is the project's own file (src/main/java/androidx/cardview/R.java)
  [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"

if [ ! -f "$t/aar-classes.jar" ]; then
  rm -rf "$t/aar-classes" && mkdir -p "$t/aar-classes"
  for j in "$t"/aars/*/classes.jar "$t"/aars/*/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/aar-classes" && jar xf "$j")
  done
  rm -rf "$t/aar-classes/META-INF"
  jar cf "$t/aar-classes.jar" -C "$t/aar-classes" .
fi

cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cyviren.app.com.railmobile
PROPS
