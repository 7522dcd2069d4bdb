#!/usr/bin/env bash
# Links the app's resources with those of every unpacked AAR through Debian's aapt:
# target/resources.ap_ (the resource table Robolectric reads) and the libraries' R classes.
# The app's own R.java (src/main/java) stays as the first commit gives it; res/values/public.xml pins its ids.
set -euo pipefail
base=$1 target=$2 framework=$3
libs="$target/res-libs" gen="$target/generated-sources/r"
rm -rf "$libs" "$gen"; mkdir -p "$libs" "$gen"
args=() packages=()
for dir in "$target"/aar/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # This aapt (Android 10) refuses <id name="x"/> and android:lStar: rewrite a copy.
    cp -r "$dir/res" "$libs/$name"
    find "$libs/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    args+=(-S "$libs/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
# The app's assets and the libraries' (pdfbox-android's fonts among them), merged as a build would.
assets="$target/merged-assets"
rm -rf "$assets"; mkdir -p "$assets"
for dir in "$target"/aar/*/assets "$base/src/main/assets"; do
  [ -d "$dir" ] && cp -r "$dir/." "$assets/"
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -A "$assets" --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/tordelix/android/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.tordelix.android
PROPS
