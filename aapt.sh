#!/usr/bin/env bash
# Links the app's resources with the AARs' ones: R.java for every package, and the resource apk Robolectric loads.
set -e
cd "$(dirname "$0")"
out=target/generated-sources/r
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f") && [ ! -f "$d/classes.jar" ] || (mkdir -p target/classes && cd target/classes && jar xf "$OLDPWD/$d/classes.jar"); }
done
mkdir -p $out target/test-classes/com/android/tools
args=(); pkgs=()
for d in target/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out -F target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}"):app.shared.core.browser:base.core.common.ui:lib.download.core:mozilla.components.ui.icons"
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.soltevo.android.tdmpro
P
