#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and compiles their
# resources with src/main/res through Debian's aapt (aapt1) into target/resources.ap_ and R sources.
# Usage: res.sh TARGET_DIR (run by the exec plugin in generate-sources).
set -euo pipefail
target=$1; base=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar; gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"; mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

# $1 folder of .aar files, $2 where their classes go
unpack() {
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar); dir=$unpacked/$name
        [ -d "$dir" ] && continue
        mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# aapt1 rejects some newer AAR XML: rewrite it in the unpacked copies.
res_args=(); packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] || continue
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="android:#<attr name="android:#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

# The committed R classes are the ones compiled; aapt's copies are kept aside for comparison.
mkdir -p "$target/r-generated"
mv "$gen/org/welrodor/R.java" "$target/r-generated/org.welrodor.R.java"
[ -f "$gen/androidx/viewpager/R.java" ] && mv "$gen/androidx/viewpager/R.java" "$target/r-generated/androidx.viewpager.R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.welrodor
PROPS
