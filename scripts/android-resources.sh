#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars onto target/classes and builds R and the
# resource package (target/resources.ap_) with Debian's aapt; writes Robolectric's test config.
# Usage: scripts/android-resources.sh <framework-res.apk>   (run by Maven in generate-sources)
set -euo pipefail
cd "$(dirname "$0")/.."
fw="$1"
t=target
mkdir -p "$t/classes" "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'
    # aapt v1 reads no <id> tags in values files
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]:-}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res_args[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} -I "$fw" -F "$t/resources.ap_"
root=$(pwd)
{
  echo "android_resource_apk=$root/$t/resources.ap_"
  echo "android_merged_manifest=$root/src/main/AndroidManifest.xml"
  echo "android_merged_assets=$root/src/main/assets"
} > "$t/test-classes/com/android/tools/test_config.properties"
