#!/usr/bin/env bash
# Links app + AAR resources with Debian's aapt into a resource APK, generates R.java for
# the app and for every AAR package that has resources, and tells Robolectric where they are.
# usage: link-resources.sh <basedir> <build dir> <framework-res.apk>
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK=$3
AAR=$TARGET/aar/main
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
MANIFEST=$BASE/src/main/AndroidManifest.xml
STAMP=$OUT/.linked
mkdir -p "$OUT"
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "link-resources: needs Debian's aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# unpack each AAR copied by maven-dependency-plugin into its own directory
for scope in main test; do
  for f in "$TARGET/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    d="$TARGET/aar/$scope/$(basename "$f" .aar)"
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      (cd "$d" && jar xf "$f")
      if [ -d "$d/res" ]; then
        for v in "$d"/res/values*/*.xml; do
          [ -e "$v" ] || continue
          # aapt 1 knows <item type="id" name=".."/>, not the short <id name=".."/>
          sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
          # android:lStar is API 31; Debian's framework-res.apk is API 29: drop the reference
          # (only androidx.core's declare-styleable ColorStateListItem uses it)
          if grep -q 'name="android:lStar"' "$v"; then
            sed -i '/<attr name="android:lStar"\/>/d' "$v"
            echo "aapt: stripped android:lStar from $v"
          fi
        done
      fi
      touch "$d/.unpacked"
    fi
  done
done

if [ -f "$STAMP" ] && [ -z "$(find "$BASE/src/main/res" "$MANIFEST" "$AAR" -newer "$STAMP" -print -quit)" ]; then
  echo "aapt: resources up to date"
else
  res=(-S "$BASE/src/main/res")
  pkgs=()
  for d in "$AAR"/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    # an R class is needed only for libraries that have resources (non-empty R.txt)
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  # aapt 1 rejects android: attributes newer than its API 29 framework-res; link a copy without them
  sed -E 's/android:(dataExtractionRules|enableOnBackInvokedCallback|localeConfig)="[^"]*"//g' \
    "$MANIFEST" > "$OUT/AndroidManifest.xml"
  rm -rf "$GEN"; mkdir -p "$GEN"
  assets=()
  [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
  aapt package -f -m --auto-add-overlay \
    -M "$OUT/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" \
    -J "$GEN" --extra-packages "$extra" \
    -F "$OUT/resources.ap_"
  # androidx.core's compiled code reads R.styleable.ColorStateListItem_android_lStar, which
  # vanished with the stripped attr: alias it to the index of the app-namespace lStar attr.
  grep -rl 'int ColorStateListItem_lStar = ' "$GEN" | xargs -r sed -i \
    's/^\([[:space:]]*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
  # the app's R is src/main/java/.../R.java, whose ids res/values/public.xml pins
  rm -f "$GEN/com/ralmeria/securevault/R.java"
  touch "$STAMP"
  echo "aapt: linked $OUT/resources.ap_ with R for ${#pkgs[@]} library packages"
fi

# Robolectric reads this from the test class path
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.ralmeria.securevault
PROPS
