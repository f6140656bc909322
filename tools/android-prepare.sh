#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR dependency to target/aar-files/.
#  1. unpacks each AAR to target/aars/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes, which is on the compile and test classpath of every plugin;
#  2. packages src/main/res plus every library's res/ with Debian's aapt (1) into
#     target/resources.ap_ (Robolectric reads it via test_config.properties), and writes
#     the libraries' R classes, all with the same merged ids, to target/generated-sources/aapt.
#     The app's own com.example.R is checked in, so aapt names its "main" R after a library
#     package instead (--custom-package) and never writes com/example/R.java.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aars" "$t/generated-sources/aapt"
mkdir -p "$t/aars" "$t/classes" "$t/generated-sources/aapt"
res=() pkgs=()
for aar in "$t"/aar-files/*.aar; do
  d="$t/aars/$(basename "$aar" .aar)"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'AndroidManifest.xml' 'R.txt' 'res/*' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt2 shorthand that aapt 1 does not know: <id name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
# androidx.compose.material3.R and androidx.lifecycle.runtime.R are checked in (src/main/java):
# aapt must not write them again.
pkgs=($(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx -e androidx.compose.material3 -e androidx.lifecycle.runtime))
# Debian's framework-res is API 29: android: attrs added later (e.g. android:lStar, API 31) are
# unknown to aapt. In a <declare-styleable> they become a local attr android_X (same R field
# name, e.g. R.styleable.ColorStateListItem_android_lStar); as an XML attribute they are dropped.
fw=/usr/share/android-framework-res/framework-res.apk
newer=$(comm -13 <(aapt dump resources "$fw" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u) \
  <(grep -rhoE '<attr name="android:[A-Za-z0-9_]+"|android:[A-Za-z0-9_]+="' "$t"/aars/*/res | sed -E 's/.*android:([A-Za-z0-9_]+).*/\1/' | sort -u))
for a in $newer; do
  grep -rlE "android:$a\b" "$t"/aars/*/res | xargs -r sed -i -E \
    -e "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
    -e "s#[[:space:]]android:$a=\"[^\"]*\"##g"
done
# The packaged manifest is only used by Robolectric: add the host activity of
# createComposeRule() (what androidx.compose.ui:ui-test-manifest merges in a Gradle debug build).
# ${applicationId} is filled from the manifest's package, as a Gradle build would; attributes that
# framework-res (API 29) does not know (android:dataExtractionRules, API 31) are dropped.
app_id=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n1)
sed -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  -e "s#\${applicationId}#$app_id#g" -e '/android:dataExtractionRules=/d' \
  src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$fw" \
  -F "$t/resources.ap_" -J "$t/generated-sources/aapt" \
  --custom-package "${pkgs[0]}" --extra-packages "$(IFS=:; echo "${pkgs[*]:1}")"
