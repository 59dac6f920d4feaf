#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, and has Debian's aapt2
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
  [ -f "$2/$name/classes.jar" ] && unzip -qq -o "$2/$name/classes.jar" -d "$3" -x 'META-INF/*' > /dev/null 2>&1
  for jar in "$2/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$3" -x 'META-INF/*' > /dev/null 2>&1; done
  return 0
}
for aar in "$aars"/files/*.aar; do unpack "$aar" "$aars/unpacked" "$target/classes"; done
for aar in "$aars"/test-files/*.aar; do
  [ -f "$aars/files/$(basename "$aar")" ] || unpack "$aar" "$aars/test-unpacked" "$target/test-classes"
done

args=()
packages=()
rm -rf "$aars/flat"; mkdir -p "$aars/flat"
for dir in "$aars"/unpacked/*; do
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$aars/flat/$(basename "$dir").zip"
    args+=(-R "$aars/flat/$(basename "$dir").zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# the app's own resources come last, so that they override the libraries'
aapt2 compile --dir "$base/src/main/res" -o "$aars/flat/app.zip"
args+=(-R "$aars/flat/app.zip")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
# the scan flow's own classes (com.zalmerex.scanflow) read the resources through their package's R
packages+=(com.zalmerex.scanflow)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.jaldetor.camscan$' | paste -sd: -)

rm -rf "$aars/r"; mkdir -p "$aars/r"
# stable-ids.txt keeps the ids that the code holds as numbers (app.res.AttrIds)
aapt2 link -o "$target/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" --auto-add-overlay "${args[@]}" \
  --stable-ids "$base/build/stable-ids.txt" --java "$aars/r" --extra-packages "$extra"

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
