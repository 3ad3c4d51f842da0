#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class paths, packs the
# bundled main web bundle into raw/data, makes R and the resources apk with Debian's aapt, and
# compiles the GNU Go engine's JNI stand-in.
# Usage: tools/prepare-android.sh TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
set -euo pipefail
target=$1 framework=$2 javahome=$3
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r" "$target/generated-res/raw" "$target/native" "$target/tools"

resdirs=() packages=(com.minetro.go.android com.landedor.baseapp)
unpack() {  # unpack AARS_DIR CLASSES_DIR
  for aar in "$1"/*/*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    if [ "$2" = "$target/classes" ]; then
      [ -d "$out/res" ] && resdirs+=(-S "$out/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# raw/data: the bundled copy of the main web bundle, zipped and encrypted with BuildAesKey.
javac -encoding UTF-8 -d "$target/tools" src/main/java/com/landedor/httpupdater/BuildAesKey.java \
  stubs/update-server/java/com/landedor/updateserver/UpdateServer.java tools/MakeData.java
java -cp "$target/tools" MakeData src/main/bundle "$target/generated-res/raw/data"

packages+=(com.tencent.mm.opensdk)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -S "$target/generated-res" "${resdirs[@]}" -J "$target/generated-sources/r" \
  --custom-package com.landedor.go.android --extra-packages "$extra" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$target/native/libgnugo.so" stubs/gnugo/gnugo_jni.c
