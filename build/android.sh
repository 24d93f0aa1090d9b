#!/usr/bin/env bash
# The Android part of the Maven build (run by maven-antrun-plugin in generate-sources):
# the AARs' classes onto the class paths, R and the resource package from aapt, Robolectric's
# test config, and the native stand-in library anDeliveryCore.
# Usage: build/android.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
root=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
    "$target/test-config/com/android/tools" "$target/native" src/main/assets

# Each AAR unpacked once, and its classes.jar: main ones into the app's classes, androidx.test
# ones into the tests'.
extract() {
    local file=$1 into=$2 aar=${1%.aar}
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
        if [ -f "$aar/classes.jar" ]; then (cd "$into" && jar xf "$aar/classes.jar"); fi
    fi
}
for file in "$target"/aar/main/*.aar; do extract "$file" "$target/classes"; done
for file in "$target"/aar/test/*.aar; do extract "$file" "$target/test-classes"; done

# R for the app's packages and each AAR's package, and the resource package Robolectric loads.
res=(-S src/main/res)
for dir in stubs/*/res; do [ -d "$dir" ] && res+=(-S "$dir"); done
packages=com.elvavia.hybridwebapp:com.elvavia.pdfreader:com.elvavia.bonuskit:com.elvavia.documentdownloader:com.pspdfkit
for aar in "$target"/aar/main/*/; do
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
    -A src/main/assets -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.torvitec.application
PROPS

# The native stand-in library (stubs/anDeliveryCore), built from source for this machine.
if ls stubs/anDeliveryCore/*.c > /dev/null 2>&1; then
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
        stubs/anDeliveryCore/*.c -o "$target/native/libanDeliveryCore.so"
fi

# BuildConfig of the app's package, from the manifest's version, as Android's build makes it.
code=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
name=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
mkdir -p "$target/generated-sources/r/com/torvitec/application"
cat > "$target/generated-sources/r/com/torvitec/application/BuildConfig.java" <<JAVA
package com.torvitec.application;

public final class BuildConfig {
    public static final int VERSION_CODE = $code;
    public static final String VERSION_NAME = "$name";
}
JAVA
