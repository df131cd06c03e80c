#!/usr/bin/env bash
# Resource step of the build (run by Maven at generate-sources; see pom.xml):
# unpacks each AAR's classes into the build's classes, hands each AAR's res/ to aapt,
# makes R.java for the app's package, the other R packages the code imports and every AAR's package,
# links the resources into one file, and tells Robolectric where they are.
set -euo pipefail
target=$1
framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"
app_package=com.bridato.syncdrive.android.ui
# R packages the code imports besides the manifest's (the given R classes of other packages stay as they are)
extra=com.bridato.syncdrive.android.model:com.altarel.RealTimesSDK:com.norritix:com.elsadex.spa.verizonsdk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar/unpacked"
res_args=()
for scope in main test; do
  classes="$target/classes"; [ "$scope" = test ] && classes="$target/test-classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # the test scope holds the main AARs too: take them once
    [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir="$target/aar/unpacked/$name"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
      done
    fi
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  done
done

assets_args=()
[ -d src/main/assets ] && assets_args=(-A src/main/assets)
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --custom-package "$app_package" \
  --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=$app_package
PROPS
