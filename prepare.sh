#!/bin/sh
# Gets the Android libraries (AARs) from Maven Central, merges their classes into
# build/android-libs.jar and lets Debian's aapt write R and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
rm -rf build
mkdir -p build/aar build/classes build/gen build/test-config/com/android/tools
mvn -q -B -Paars dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory=build/aar
res="" packages=""
for aar in build/aar/*.aar; do
    dir="${aar%.aar}"
    mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    (cd build/classes && jar xf "../../$dir/classes.jar")
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd build/classes && jar xf "../../$lib"); done
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
rm -rf build/classes/META-INF
jar cf build/android-libs.jar -C build/classes .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
    -I /usr/share/android-framework-res/framework-res.apk -J build/gen \
    --extra-packages "nautilus.com.bowflexconnectapi$packages" -F build/resources.ap_
cat > build/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/build/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talrenix.treadclimber.android
PROPS
