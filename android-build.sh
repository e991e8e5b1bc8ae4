#!/usr/bin/env bash
# Maven's part of an Android build: unpacks the AAR libraries that maven-dependency-plugin copied
# (main ones into target/classes, test-only ones into target/test-classes) and makes R and the
# resource APK with Debian's aapt. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar-main/*.aar "$t"/aar-test/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    case "$aar" in
        */aar-main/*) out="$t/classes" ;;
        *) [ -f "$t/aar-main/$name.aar" ] && continue; out="$t/test-classes" ;;
    esac
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    fi
    [ "$out" = "$t/classes" ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -A src/main/assets \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"
