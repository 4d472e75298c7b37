#!/bin/bash
# Build step run by pom.xml: puts each AAR's classes on the class path and has aapt
# compile the app's resources with the libraries' ones, generating their R classes.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(); pkgs=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -d "${a%.aar}" ] && continue
  unzip -qo "$a" -d "${a%.aar}"
  # Debian's aapt reads ids only in their <item type="id"> form, and its framework-res
  # predates android:lStar (API 31).
  find "${a%.aar}/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d; s#<item name="android:lStar">[^<]*</item>##g' \
    {} + 2>/dev/null || true
done
for d in $T/aars/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
for d in $T/test-aars/*/; do
  [ -d "$T/aars/$(basename "$d")" ] && continue
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -F $T/resources.ap_
# The app keeps its own R.java with its pinned ids.
rm -f $T/generated-sources/r/ru/belnorel/app/R.java
