#!/usr/bin/env bash
# Build step (Maven's initialize phase): unpacks the AARs that Maven copied into target/aars,
# puts their classes straight into the class folders, and packages the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ (read by Robolectric), with the
# libraries' R classes in target/generated-sources/aapt. The app's own R.java is hand-written and
# kept; it is checked against aapt's ids here.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)
unpacked=$target/aar-unpacked
gen=$target/generated-sources/aapt
stamp=$unpacked/.done

mkdir -p "$target/classes" "$target/test-classes" "$unpacked"

if [ -f "$stamp" ] && [ -z "$(find "$target/aars" "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp" -print -quit)" ] \
   && [ -f "$target/classes/androidx/activity/ComponentActivity.class" ]; then
  exit 0
fi

unpack() { # aar, class folder
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  return 0
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$target/test-classes"
done

# aapt v1 reads neither aapt2's <id name=".."/> nor attributes newer than the framework it links
# against (Debian's is API 29): those are rewritten or dropped in the unpacked copies.
res_args=()
packages=()
for dir in "$unpacked"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] || continue
  if [ -s "$dir/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' \
      -e 's#<item name="android:lStar">[^<]*</item>##g' \
      -e 's#<attr name="android:lStar"\s*/>##g'
    res_args+=(-S "$dir/res")
  fi
done

rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --no-version-vectors -m \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -F "$target/resources.ap_" -J "$gen" --output-text-symbols "$target"

# The hand-written R.java stays; aapt's copy of it goes, after a check that the ids agree.
appr=$gen/com/melsanix/mobile/R.java
grep -oE 'public static (final )?int [A-Za-z0-9_]+ ?= ?[0-9]+' "$base/src/main/java/com/melsanix/mobile/R.java" |
  awk '{print $NF, $(NF-2)}' | sed 's/=//' | while read -r value name; do
    grep -qE "int $name=0x$(printf '%08x' "$value");" "$appr" ||
      { echo "R.java: $name=$value does not match aapt's ids" >&2; exit 1; }
  done
rm -f "$appr"
touch "$stamp"
