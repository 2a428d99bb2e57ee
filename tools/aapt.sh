#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, test ones into target/test-classes)
# and runs Debian's aapt once: every R source and target/resources.ap_ for Robolectric.
# Arguments: the main and the test AAR classpaths (':'-separated), from maven-dependency-plugin.
set -e
cd "$(dirname "$0")/.."
T=target
AP=$T/resources.ap_
if [ -f $AP ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml -newer $AP 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf $T/aars $T/classes $T/test-classes $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
unpack() { # aar, classes folder
  local dir=$T/aars/$(basename "$1" .aar)
  unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' module-info.class
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
IFS=: read -ra MAIN <<< "$1"
IFS=: read -ra TEST <<< "$2"
for aar in "${MAIN[@]}"; do unpack "$aar" $T/classes; done
for aar in "${TEST[@]}"; do
  [[ ":$1:" == *":$aar:"* ]] || unpack "$aar" $T/test-classes
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${RES[@]}" "${ASSETS[@]}" -F $AP
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$AP
android_custom_package=org.velvaLin.smartphone
EOF
