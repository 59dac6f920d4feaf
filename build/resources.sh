#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and has Debian's aapt
# write R (the app's and each library's) and the resource apk that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
rm -rf "$aars/unpacked" "$aars/test-unpacked"
mkdir -p "$aars/unpacked" "$aars/test-unpacked" "$target/classes" "$target/test-classes" "$aars/r" "$target/generated-sources/r"

unpack() { # aar, folder, class output
  local name; name=$(basename "$1" .aar)
  unzip -qq -o "$1" -d "$2/$name"
  [ -f "$2/$name/classes.jar" ] && unzip -qq -o "$2/$name/classes.jar" -d "$3" -x 'META-INF/*'
  for jar in "$2/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$3" -x 'META-INF/*'; done
  return 0
}
for aar in "$aars"/files/*.aar; do unpack "$aar" "$aars/unpacked" "$target/classes"; done
for aar in "$aars"/test-files/*.aar; do
  [ -f "$aars/files/$(basename "$aar")" ] || unpack "$aar" "$aars/test-unpacked" "$target/test-classes"
done

# aapt 1 rejects some of the libraries' resource syntax: patch the unpacked copies only
for res in "$aars"/unpacked/*/res; do
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done

args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/unpacked/*; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
# the scan flow's own classes (com.zalmerex.scanflow) read the resources through their package's R
packages+=(com.zalmerex.scanflow)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.jaldetor.camscan$' | paste -sd: -)

rm -rf "$aars/r"; mkdir -p "$aars/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${args[@]}" \
  -J "$aars/r" --extra-packages "$extra" -F "$target/resources.ap_"

# copy only the R files that changed, so that javac does not rebuild them all each time
(cd "$aars/r" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$aars/r/$f" "$target/generated-sources/r/$f"; then
    mkdir -p "$(dirname "$target/generated-sources/r/$f")"
    cp "$aars/r/$f" "$target/generated-sources/r/$f"
  fi
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jaldetor.camscan
PROPS
