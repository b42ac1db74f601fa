#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied into target/aars-*, puts their classes on the
# class path (target/classes, and target/test-classes for test-scope ones), builds R and the resource
# apk with Debian's aapt, and writes the file through which Robolectric finds the app.
# Argument: the build directory (default target).
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for scope in main test; do
    dest="$t/classes"
    [ "$scope" = test ] && dest="$t/test-classes"
    for aar in "$t/aars-$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$t/aar/$scope/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$dest" 2>/dev/null || true
        if [ "$scope" = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    -S src/main/res "${res[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$t" && pwd)/resources.ap_
android_custom_package=com.elritec.app.doctor
PROPS
