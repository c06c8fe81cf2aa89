#!/usr/bin/env bash
# Run by Maven (generate-sources): expands the AARs that copy-dependencies put in target/aar, so that
# their classes reach the compilers and the tests, and compiles the app's and the AARs' resources with
# Debian's aapt into target/app.apk (read by Robolectric) and R classes for every package.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r && mkdir -p aar-res generated-sources/r classes
res=() packages=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-res/$name"
    for jar in "aar-res/$name"/classes.jar "aar-res/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml")")
    if [ -d "aar-res/$name/res" ]; then
        # aapt v1 does not know the <id name="…"/> shorthand
        find "aar-res/$name/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "aar-res/$name/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J generated-sources/r -F app.apk
