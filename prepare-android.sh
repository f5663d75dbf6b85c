#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts that Maven itself can't do:
# puts each AAR's classes.jar on the class path, makes R.java and the resource APK with Debian's aapt,
# writes Robolectric's test_config.properties and builds the stand-in native decoder (stubs/native-lib).
set -euo pipefail
java_home="$1"
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/aar-res

res_args=(-S src/main/res)
packages=()
# appcompat-v7 first: its resources win over those of the libraries it is built on
for aar in $(ls $t/aar/*.appcompat-v7-*.aar; ls $t/aar/*.aar | grep -v appcompat-v7); do
    name=$(basename "$aar" .aar)
    unzip -p "$aar" classes.jar > $t/aar-res/classes.jar
    unzip -qo $t/aar-res/classes.jar -d $t/classes
    if unzip -l "$aar" 'res/*' > /dev/null 2>&1; then
        rm -rf "$t/aar-res/$name"
        unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$t/aar-res/$name" 2> /dev/null || true
        res_args+=(-S "$t/aar-res/$name/res")
    fi
    if unzip -l "$aar" R.txt > /dev/null 2>&1; then
        packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
    fi
done
rm -f $t/aar-res/classes.jar

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.melsalor.verogram
PROPS

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    stubs/native-lib/native-lib.c -o $t/native/libnative-lib.so
