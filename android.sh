#!/usr/bin/env bash
# Maven puts no AAR on a class path and has no aapt step. Run by the build (generate-sources):
# unpacks each AAR that copy-dependencies left in target/aars, puts its classes in target/classes,
# and has Debian's aapt make R.java and the resource apk from src/main/res and the AARs' res/.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(-S src/main/res)
packages=()
seen=" "
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $t/classes; fi
    done
    # The androidx twins of the support library carry the same res: each distinct one goes once.
    if [ -d "$dir/res" ]; then
        sum=$(cd "$dir/res" && find . -type f | sort | xargs -r md5sum | md5sum | cut -c1-32)
        case "$seen" in
            *" $sum "*) ;;
            *) seen="$seen$sum "; res+=(-S "$dir/res") ;;
        esac
    fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
