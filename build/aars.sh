#!/usr/bin/env bash
# Android build steps Maven has no plugin for here.
#   unpack TARGET: each AAR in TARGET/aars -> classes into TARGET/classes, res/ and manifest into TARGET/aar/<name>/
#   aapt LIBS_TARGET APP_TARGET [OVERLAY_RES]: R classes for the app and every AAR package, the resource APK, Robolectric's test config
set -euo pipefail
case "$1" in
unpack)
  t=$2; mkdir -p "$t/classes" "$t/aar"
  for f in "$t"/aars/*.aar; do
    n=$(basename "$f" .aar); d="$t/aar/$n"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      # Kotlin finds a library's top-level functions through its META-INF/*.kotlin_module
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*'; unzip -q -o "$j" 'META-INF/*.kotlin_module' -d "$t/classes" 2>/dev/null || true; fi
    done
  done ;;
aapt)
  libs=$2; app=$3; root=$(cd "$(dirname "$0")/.." && pwd)
  gen="$app/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen"
  args=(); pkgs=()
  for d in "$libs"/aar/*/; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  rm -rf "$app/generated-res" "$app/generated-assets"; mkdir -p "$app/generated-assets"
  python3 "$root/build/placeholders.py" "$root/build/placeholders.txt" "$app/generated-res" "$app/generated-assets"
  [ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$app/generated-assets/"
  assets=(-A "$app/generated-assets" -S "$app/generated-res")
  # an overlay's values (another app of the same code) come first: aapt keeps the first it finds
  overlay=(); [ -n "${4:-}" ] && overlay=(-S "$4")
  aapt package -f -m --auto-add-overlay -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
    "${overlay[@]}" -S "$root/src/main/res" "${args[@]}" "${assets[@]}" --extra-packages "$extra:com.renrivo.documentscanner" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$app/resources.ap_"
  cfg="$app/test-classes/com/android/tools"; mkdir -p "$cfg"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.Renrivo.android.slitte\n' \
    "$root/src/main/AndroidManifest.xml" "$app/resources.ap_" > "$cfg/test_config.properties" ;;
esac
