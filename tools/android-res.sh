#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that
# dependency:copy-dependencies left in target/aar/{main,test}, compiles the app's and the
# libraries' resources with Debian's aapt into one table (for Robolectric) and R sources (for the
# libraries; the app keeps its own src/main/java/.../R.java), and lists the AARs' jars for the
# class paths.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
for scope in main test; do
  jars=()
  for aar in "$t/aar/$scope"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      # aapt 1 reads neither <id name=…/> nor the attribute android:lStar (newer than its framework).
      if [ -d "$dir/res/values" ]; then
        sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
          -e '/<attr name="android:lStar"/d' "$dir"/res/values/*.xml
      fi
    fi
    [ -f "$dir/classes.jar" ] && jars+=("$PWD/$dir/classes.jar")
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && jars+=("$PWD/$j"); done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  (IFS=:; echo "${jars[*]}") > "$t/aar/$scope.classpath"
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r" "$t/assets"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$fw" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The app's own R is the hand-written one in src/main/java.
rm "$t/generated-sources/r/com/obtevan/mycarobd/R.java"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.obtevan.mycarobd
PROPS
