#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that maven-dependency-plugin copied
# to target/aars/<scope> (classes onto the class path, res for the link), links one resource
# table with aapt2 against Debian's framework-res.apk, writes R for every library package and
# Robolectric's test_config.properties. Usage: resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
cap=$1
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar" "$t/flat" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"

# The app over Capacitor over the AARs: the last -R given wins.
links=()
packages=(com.getcapacitor.android)
for scope in compile runtime test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t"/aars/$scope/*.aar; do
    [ -f "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    if [ -d "$d/res" ]; then
      # framework-res.apk is API 29 and has no android:lStar (see the R fix below).
      find "$d/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"/d' {} +
      aapt2 compile --dir "$d/res" -o "$t/flat/$(basename "$d").zip"
      links+=(-R "$t/flat/$(basename "$d").zip")
    fi
  done
done
aapt2 compile --dir "$cap/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir "$top/src/main/res" -o "$t/flat/app.zip"
links+=(-R "$t/flat/capacitor.zip" -R "$t/flat/app.zip")

# The committed R files keep their ids: each of their fields becomes a stable id.
for r in "$top/src/main/java/com/landador/hunter/R.java" "$top/src/main/java/androidx/coordinatorlayout/R.java"; do
  awk '/static final class/ { type = $5 }
       type != "styleable" && /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
         name = $4; if (type == "style") gsub(/_/, ".", name)
         printf "com.landador.hunter:%s/%s = 0x%08x\n", type, name, $6 }' "$r"
done > "$t/stable-ids.txt"

cp -r "$top/src/main/assets/." "$cap/assets/." "$t/assets/"
aapt2 link -o "$t/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$top/src/main/AndroidManifest.xml" -A "$t/assets" --auto-add-overlay \
  --stable-ids "$t/stable-ids.txt" --java "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}" | tr -s ':')" "${links[@]}"
rm "$t/generated-sources/r/com/landador/hunter/R.java" "$t/generated-sources/r/androidx/coordinatorlayout/R.java"
# androidx.core reads ColorStateListItem_android_lStar, which the link above could not declare.
sed -i 's/^\( *public static final int ColorStateListItem_lStar=\)\([0-9]*\);/&\n\1\2;/; T; s/\n\( *public static final int ColorStateListItem_\)lStar/\n\1android_lStar/' \
  "$t/generated-sources/r/androidx/core/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_merged_assets=$t/assets
android_custom_package=com.landador.hunter
PROPS
