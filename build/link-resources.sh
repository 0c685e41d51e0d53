#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and links their
# resources with the app's into R classes and a resource package (Debian's aapt, API 29 framework).
# Usage: link-resources.sh <aar dir> <classes dir> <R source dir> <resource package>
set -euo pipefail
aars=$1 classes=$2 gen=$3 apk=$4
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes" "$gen"
res_args=() packages=()
for aar in "$aars"/*.aar; do
    dir="$aars/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # android:lStar (API 31) is unknown to the API 29 framework; a local attribute keeps the
        # styleable field name that androidx.core links against. aapt v1 wants <item type="id">.
        { grep -rlE 'android:lStar|<id name=' "$dir/res" || true; } | xargs -r sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
            -e 's|android:lStar=|app:android_lStar=|g' \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$package" ]; then packages+=("$package"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" -F "$apk"
