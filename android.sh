#!/usr/bin/env bash
# Run by Maven before the build: takes Capacitor's Android library from npm and the AARs and jars of
# android-deps.txt from Maven Central (as listed, without transitive resolution), unpacks their classes
# into target/classes, and links the app's, Capacitor's and the AARs' resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target/android CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d $CAP ] || npm ci --no-audit --no-fund
if [ ! -f $T/libs.done ]; then
  rm -rf $T && mkdir -p $T/libs $T/aar target/classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-deps.txt | while IFS=: read -r g a v t; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'; } > $T/pom.xml
  mvn -q -B -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$PWD/$T/libs"
  for f in $T/libs/*.aar; do unzip -qo "$f" -d $T/aar/"$(basename "$f" .aar)"; done
  find $T -name '*.jar' -exec unzip -qo {} -x 'META-INF/*' module-info.class -d target/classes \;
  # aapt1 and the Android 10 framework: ids as items, and androidx.core's lStar attribute kept local
  find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  touch $T/libs.done
fi
rm -rf $T/gen $T/assets && mkdir -p $T/gen $T/assets target/test-classes/com/android/tools
cp -r src/main/assets/. $CAP/assets/. $T/assets/
packages=com.getcapacitor.android res=()
for d in $T/aar/*; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --non-constant-id \
  --extra-packages "$packages" -J $T/gen -F $T/resources.apk
rm $T/gen/com/sysadex/bogglewizard/R.java  # the app's R is the committed one
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.sysadex.bogglewizard
PROPS
