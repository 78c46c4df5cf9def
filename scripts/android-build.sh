#!/usr/bin/env bash
# Android side of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, makes R and the binary
# resources with aapt, and writes target/android-classpath.jar (every AAR's classes + all R classes)
# and the test_config.properties that Robolectric reads.
set -euo pipefail
framework_res="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/target"
work="$target/android"
rm -rf "$work" && mkdir -p "$work/aar" "$work/r-src" "$work/classes" "$target/test-classes/com/android/tools"

res_args=()
packages="com.jalralix.plugin:com.talvotix.sdk"
for aar in "$target"/aar/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$work/aar/$name"
  mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    (cd "$work/classes" && unzip -q -o "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not read two aapt2-only forms found in AAR values files.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res_args+=(-S "$dir/res")
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    packages="$packages:$pkg"
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/example/assets" -I "$framework_res" --extra-packages "$packages" \
  -J "$work/r-src" -F "$target/resources.ap_"

find "$work/r-src" -name '*.java' > "$work/r-sources.txt"
javac -nowarn -d "$work/classes" @"$work/r-sources.txt"
rm -f "$work/classes/META-INF/MANIFEST.MF" "$target/android-classpath.jar"
(cd "$work/classes" && jar cf "$target/android-classpath.jar" .)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$root/example/assets
android_custom_package=com.obnenor.core
EOF
