#!/usr/bin/env bash
# Build step run by Maven at generate-sources: Maven puts no AAR on a class path, so this unpacks
# each AAR that the build copied to target/aar (target/aar-test for test-only ones), puts its
# classes into target/classes (target/test-classes), and makes R and the resource APK with aapt.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
extract() { # $1 = folder of AARs, $2 = class output folder, $3 = folder to unpack into
    mkdir -p "$2"
    rm -rf "$3"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$3/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] || continue
            unzip -q -o "$jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
        done
    done
}
extract $t/aar $t/classes $t/aar-main
extract $t/aar-test $t/test-classes $t/aar-test-unpacked
res=() packages=()
for dir in $t/aar-main/*; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
