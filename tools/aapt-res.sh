#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources (see pom.xml).
#  1. unzip target/aar-files/*.aar into target/aar/<name>/ (test-only AARs into target/test-aar/)
#  2. make the AARs' res/ readable by aapt 10 (aapt1): see sanitize_res
#  3. aapt: merge src/main/res with every AAR's res/, write the app's R.java and the resources
#     apk (resources.arsc + binary manifest + res/ + assets/) that Robolectric loads
#  4. write an R class for every library package that has resources (same ids as the app's R)
# usage: aapt-res.sh <basedir> <target dir> <framework-res.apk>
set -euo pipefail
BASEDIR=$1
TARGET=$2
FRAMEWORK=$3
AAPT=${AAPT:-aapt}

MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_PKG=$(tr '\n' ' ' < "$MANIFEST" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
GEN="$TARGET/generated-sources/aapt"
APK="$TARGET/resources.apk"
STAMP="$TARGET/aapt.stamp"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

# ---- skip everything when nothing changed (keeps R.java untouched, so javac can skip too)
aar_set=$( (cd "$TARGET" && ls aar-files test-aar-files 2>/dev/null) | sha1sum | cut -d' ' -f1)
inputs=$( { echo "$aar_set"; find "$BASEDIR/src/main/res" "$BASEDIR/src/main/assets" "$MANIFEST" "$0" \
             -type f -printf '%p %T@ %s\n' 2>/dev/null | sort || true; } | sha1sum | cut -d' ' -f1)
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -d "$GEN" ] && [ "$(cat "$STAMP")" = "$inputs" ]; then
  exit 0
fi
# a different set of AARs: drop everything unpacked before, classes from old AARs included
if [ ! -f "$TARGET/aar.set" ] || [ "$(cat "$TARGET/aar.set")" != "$aar_set" ]; then
  rm -rf "$TARGET/aar" "$TARGET/test-aar" "$TARGET/classes" "$TARGET/test-classes"
fi

sanitize_res() {
  local res=$1
  [ -d "$res" ] || return 0
  # res/*-v30, *-v31 ...: only linkable against a newer framework than API 29
  #   ("No resource found that matches the given name ... '@android:color/system_neutral1_1000'")
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended \
    -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
  # values: <id name="x"/>            -> "Found tag id where item is expected"
  #         <attr format=".." name="android:x"/> in a declare-styleable
  #                                     -> 'Attribute "android:x" has already been defined'
  #         <dimen name="x">30%</dimen> -> "Fraction types not allowed"
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  # "@id/x" used before x is declared in a layout: "No resource found that matches the given name"
  find "$res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
}

unpack_aars() {
  local from=$1 to=$2 skip=${3:-} f name
  mkdir -p "$to"
  for f in "$from"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    # test-aar-files holds every AAR of the test class path: keep only the test-only ones
    if [ -n "$skip" ] && [ -e "$skip/$name.aar" ]; then continue; fi
    [ -d "$to/$name" ] && continue
    mkdir -p "$to/$name.tmp"
    if command -v unzip >/dev/null; then
      unzip -qo "$f" -d "$to/$name.tmp"
    else
      (cd "$to/$name.tmp" && jar xf "$f")
    fi
    sanitize_res "$to/$name.tmp/res"
    mv "$to/$name.tmp" "$to/$name"
  done
}
unpack_aars "$TARGET/aar-files" "$TARGET/aar"
unpack_aars "$TARGET/test-aar-files" "$TARGET/test-aar" "$TARGET/aar-files"

RES_ARGS=(-S "$BASEDIR/src/main/res")      # first -S wins: the app overrides the libraries
PKGS=()
for d in "$TARGET"/aar/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  # a library whose R.txt is not empty has code that refers to <its package>.R
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then
      PKGS+=("$pkg")
    fi
  fi
done
ASSET_ARGS=()
if [ -d "$BASEDIR/src/main/assets" ]; then
  ASSET_ARGS=(-A "$BASEDIR/src/main/assets")
fi

rm -rf "$GEN"
mkdir -p "$GEN"
"$AAPT" package -f -m \
  --auto-add-overlay \
  --no-version-vectors \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN" \
  --output-text-symbols "$TARGET" \
  -F "$APK"

# Library R classes. aapt's --extra-packages would write a full copy of the app's R.java (2.5 MB
# here) for each of the ~30 library packages: 72 MB of source, slow to compile. Instead the app
# R's inner classes are made non-final and each library package gets an R whose inner classes
# extend them: library bytecode reads R fields with getstatic, which the JVM resolves in
# superclasses too. The app's fields stay constant (switch (id) { case R.id.x: } still compiles).
APP_R="$GEN/$(echo "$APP_PKG" | tr . /)/R.java"
sed -i -E 's/public static final class ([A-Za-z0-9_]+) \{/public static class \1 {/' "$APP_R"
CLASSES=$(sed -n -E 's/^ *public static class ([A-Za-z0-9_]+) \{.*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  dir="$GEN/$(echo "$pkg" | tr . /)"
  mkdir -p "$dir"
  {
    echo "/* generated by tools/aapt-res.sh: same ids as $APP_PKG.R */"
    echo "package $pkg;"
    echo "public final class R {"
    echo "  private R() {}"
    for c in $CLASSES; do
      echo "  public static final class $c extends $APP_PKG.R.$c { private $c() {} }"
    done
    echo "}"
  } > "$dir/R.java"
done

echo "$aar_set" > "$TARGET/aar.set"
echo "$inputs" > "$STAMP"
