#!/usr/bin/env bash
# Unpacks each AAR's classes onto the class path and links all resources with Debian's aapt:
# R.java for the app and every library package, and target/resources.ap_ for Robolectric.
# Usage: link-resources.sh <folder of copied AARs> <target folder>
set -euo pipefail
aars=$1
target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
work=$target/aar-unpacked
mkdir -p "$gen" "$work" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar, destination
  local tmp
  tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}

res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$target/classes"
  dir=$work/$name
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -q -o "$aar" 'AndroidManifest.xml' 'res/*' -d "$dir" 2>/dev/null || true
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> and a format on an android: attr.
    find "$dir/res" -name '*.xml' -path '*values*' -exec perl -pi -e \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
       s#(<attr\b[^>]*)#my $a = $1; $a =~ s/\s+format="[^"]*"// if $a =~ /name="android:/; $a#ge' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aar" ] && unpack_classes "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${assets[@]}" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.obtaro.g_tuner
PROPS
