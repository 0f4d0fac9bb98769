#!/bin/bash
# Unpacks the AndroidX libraries (AARs) that Maven copied to $1 (main) and $2 (tests only): their
# classes go to the classes folders, and the main ones' resources into one table that Debian's aapt
# builds with the app's own res/. The app's R is src/main/java/fr/dorsaza/app/R.java, whose ids
# res/values/public.xml pins; aapt writes the R classes of the libraries.
set -e
aars=$1 testaars=$2 out=$3
sources=() packages=()
unpack() { # AAR, classes folder
  lib=${1%.aar}
  rm -rf "$lib" && mkdir -p "$lib" "$2" && (cd "$lib" && jar xf "$1")
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
  done
}
for aar in "$testaars"/*.aar; do unpack "$aar" "$out/test-classes"; done
for aar in "$aars"/*.aar; do
  unpack "$aar" "$out/classes"
  [ -d "$lib/res" ] || continue
  # aapt 1 reads <item type="id"> but not <id>, and the framework it links against has no lStar.
  find "$lib/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  sources+=(-S "$lib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")")
done

mkdir -p "$out/generated-sources/r"
# The Debian framework (API 29) lacks android:dataExtractionRules (API 31): aapt reads a copy without
# it, while Robolectric reads the manifest itself.
mkdir -p "$out/aapt" && sed 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M "$out/aapt/AndroidManifest.xml" -S src/main/res "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra" -F "$out/resources.ap_"
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=fr.dorsaza.app
PROPS
