#!/usr/bin/env bash
# Android inputs for a Maven-only build (no Gradle, no Android SDK). Run by Maven
# (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has listed
# the AARs (with scope and local-repository path) in target/aar/aars.txt. Needs: bash,
# unzip, javac, aapt (Debian package "aapt") and
# /usr/share/android-framework-res/framework-res.apk (Debian "android-framework-res", API 29).
#
#  1. unzip every AAR to target/aar/{main,test}/<group.artifact-version>/ (test: test scope only)
#  2. AAR classes.jar (+ libs/*.jar) -> target/aar-classes (main) / target/aar-test-classes (test-only)
#  3. copy every AAR res/ to target/android/res-libs/ and make it digestible by aapt v1:
#       - <id name="x"/>  ->  <item type="id" name="x"/>          (aapt v1 syntax)
#       - drop what names framework resources newer than API 29 (library res only; the app's
#         own res and manifest are not filtered: they must keep to API 29 framework names)
#  4. aapt package: app res first, then every library res (--auto-add-overlay) ->
#       target/android/resources.ap_ (binary manifest + resources.arsc + res/ + assets/)
#       target/android/r/**/R.java for the app package and every library package
#       (--extra-packages: one merged table, so the ids are unique and agree everywhere)
#  5. javac those R classes -> target/aar-classes (test-only libraries: target/aar-test-classes)
#  6. hard-link target/aar-classes into target/classes and target/aar-test-classes into
#     target/test-classes: kotlinc, javac and surefire find them there. kapt gets
#     target/aar-classes itself (pom.xml), never target/classes: Hilt must not see its own
#     earlier output (processedrootsentinel) or it skips generating the component.
# Robolectric reads target/android/* through src/test/resources/com/android/tools/test_config.properties.
set -euo pipefail
if [ -n "${PREP_TRACE:-}" ]; then PS4='+ ${EPOCHREALTIME} '; set -x; fi   # timing trace

BASE=$(cd "$(dirname "$0")/.." && pwd)
T="$BASE/target"
AAR="$T/aar"
OUT="$T/android"
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASE/src/main/AndroidManifest.xml"
APP_RES="$BASE/src/main/res"
APP_ASSETS="$BASE/src/main/assets"
JAVA_RELEASE=${JAVA_RELEASE:-17}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
APP_R_REL="${APP_PKG//.//}/R.java"
HAND_R="$BASE/src/main/java/$APP_R_REL"   # optional hand-written app R (see step 4)
# every hand-written R.java (the app's and libraries', e.g. coil3/core/R.java): their ids are pinned too
mapfile -t HAND_RS < <(cd "$BASE/src/main/java" 2>/dev/null && find . -name R.java | sed 's#^\./##' | sort)

log() { echo "[android-prepare] $*"; }
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "missing $FW: apt-get install android-framework-res" >&2; exit 1; }

# --- up to date? (inputs: the AAR list, app res/manifest/assets, this script and its helpers) ---
LIST="$AAR/aars.txt"
STAMP="$OUT/.stamp"
if [ -f "$STAMP" ] && cmp -s "$LIST" "$OUT/aars.txt" \
   && [ -z "$(find "$MANIFEST" "$APP_RES" "$BASE/tools" $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS" ) \
              $(printf "$BASE/src/main/java/%s " "${HAND_RS[@]}") -newer "$STAMP" 2>/dev/null | head -1)" ] \
   && [ "$([ -f "$HAND_R" ] && echo y)" = "$([ -f "$OUT/res-pinned/values/public.xml" ] && echo y)" ] \
   && [ -f "$T/classes/.aar-classes" ] && [ -f "$T/test-classes/.aar-classes" ]; then
  log "up to date"
  exit 0
fi
# also target/classes and target/test-classes: classes compiled against earlier R ids (constants
# inlined by javac/kotlinc) must not survive new ids; kapt/kotlinc/javac rebuild them anyway
rm -rf "$OUT" "$AAR/main" "$AAR/test" "$T/aar-classes" "$T/aar-test-classes" "$T/classes" "$T/test-classes"
mkdir -p "$OUT/res-libs" "$OUT/r" "$T/aar-classes" "$T/aar-test-classes" "$T/classes" "$T/test-classes"

# --- 1+2: unzip AARs, classes onto the class paths ---
# lines: "   group:artifact:aar:version:scope:/path/to/file.aar"
grep -E '^ +[^:]+:[^:]+:aar:' "$LIST" | while IFS=: read -r g a type v scope path; do
  g=${g// /}; path=${path%% *}
  kind=main; dest_classes="$T/aar-classes"
  [ "$scope" = test ] && { kind=test; dest_classes="$T/aar-test-classes"; }
  d="$AAR/$kind/$g.$a-$v"
  mkdir -p "$d"; unzip -q -o "$path" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest_classes"; fi
  done
done

# --- 3: library resources, filtered for aapt v1 + API-29 framework ---
# names (type/name) the API 29 framework defines
aapt dump resources "$FW" 2>/dev/null | grep -oE 'spec resource 0x[0-9a-f]+ android:[a-z]+/[A-Za-z0-9_.]+' \
  | sed 's/.* android://' | sort -u > "$OUT/framework-names.txt"

MAIN_PKGS=(); TEST_PKGS=(); RES_ARGS=()
for kind in main test; do
  for d in "$AAR/$kind"/*/; do
    [ -d "$d" ] || continue
    n=$(basename "$d")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    # an R class only for libraries that have symbols (R.txt lists own + dependencies' resources)
    if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then
      if [ $kind = main ]; then MAIN_PKGS+=("$pkg"); else TEST_PKGS+=("$pkg"); fi
    fi
    if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
      cp -r "$d/res" "$OUT/res-libs/$n"
      RES_ARGS+=(-S "$OUT/res-libs/$n")
    fi
  done
done

# aapt v1 does not know the <id> tag
find "$OUT/res-libs" -path '*/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

# Resources that name framework attributes/resources newer than API 29 (e.g. android:lStar,
# android:clipToOutline, @android:color/system_accent1_100 in values-v31) cannot be compiled
# against framework-res.apk 29. values files: drop the offending lines; other files: drop the
# file (its default-configuration version stays). Everything dropped is listed in
# target/android/filtered.txt. <attr name="android:X"/> dropped from a declare-styleable S is
# remembered, so that R.styleable.S_android_X can be aliased below (library code reads it).
: > "$OUT/filtered.txt"; : > "$OUT/styleable-aliases.txt"
grep -rhoE '(android:[A-Za-z_]+=|name="android:[A-Za-z_]+"|[?@]android:[a-z]+/[A-Za-z0-9_.]+)' "$OUT/res-libs" \
  | sed -E 's/^android:([A-Za-z_]+)=$/attr\/\1/; s/^name="android:([A-Za-z_]+)"$/attr\/\1/; s/^[?@]android:attr\//attr\//; s/^[?@]android://' \
  | sort -u | comm -23 - "$OUT/framework-names.txt" > "$OUT/unknown-framework-names.txt"
# one grep over all library res for any of these names (the res holds thousands of files), then
# handle each name in the few files that matched
grep -rlE "android:($(sed -E 's#^attr/#(attr/)?#' "$OUT/unknown-framework-names.txt" | paste -sd'|' -))([^A-Za-z0-9_.]|\$)" \
  "$OUT/res-libs" > "$OUT/files-naming-new-framework.txt" || true
while read -r tn; do
  [ -n "$tn" ] || continue
  type=${tn%%/*}; name=${tn#*/}
  end='([^A-Za-z0-9_.]|$)'
  if [ "$type" = attr ]; then pat="(android:$name[=\"]|[?@]android:attr/$name$end)"; else pat="@android:$type/$name$end"; fi
  [ -s "$OUT/files-naming-new-framework.txt" ] || break
  xargs -d '\n' -r grep -lE "$pat" < "$OUT/files-naming-new-framework.txt" 2>/dev/null | while read -r f; do
    case "$f" in
      */values*/*.xml)
        awk -v pat="$pat" -v name="$name" -v file="$f" '
          /<declare-styleable/ { match($0, /name="[^"]*"/); s = substr($0, RSTART+6, RLENGTH-7) }
          /<\/declare-styleable>/ { s = "" }
          $0 ~ pat { print file ": " $0 > "/dev/stderr"; if (s != "" && $0 ~ /<attr name="android:/) print s " " name >> aliases; next }
          { print }' aliases="$OUT/styleable-aliases.txt" "$f" > "$f.tmp" 2>> "$OUT/filtered.txt"
        mv "$f.tmp" "$f" ;;
      *)
        echo "$f: whole file (names android:$tn)" >> "$OUT/filtered.txt"; rm -f "$f" ;;
    esac
  done
done < "$OUT/unknown-framework-names.txt"
[ ! -s "$OUT/filtered.txt" ] || log "filtered for API-29 aapt: $(wc -l < "$OUT/filtered.txt") line(s)/file(s), see target/android/filtered.txt"

# --- 4: aapt ---
cp "$MANIFEST" "$OUT/AndroidManifest.xml"   # no manifest merger: library manifests are not merged
PIN_ARGS=()
if [ -f "$HAND_R" ]; then
  # A hand-written app R.java fixes ids: pin every one of them with a generated public.xml
  # (aapt v1 honours type and entry ids from <public>, moving other types out of the way).
  mkdir -p "$OUT/res-pinned/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for r in "${HAND_RS[@]}"; do awk '
      /static final class [a-z_]+/ { for (i=1;i<=NF;i++) if ($i=="class") { c=$(i+1); sub(/[{].*/,"",c) } }
      c != "styleable" && /static (final )?int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+ *;/ {
         line=$0; sub(/.*static (final )?int /,"",line); split(line, a, /[ =;]+/); print c, a[1], a[2] }' "$BASE/src/main/java/$r"; done |
    while read -r type name id; do
      if [ "$type" = style ]; then   # R field Theme_App <- resource Theme.App
        real=$(grep -rhoE "<style name=\"[^\"]+\"" "$APP_RES" | sed 's/<style name="//; s/"$//' | awk -v f="$name" '{ g=$0; gsub(/\./,"_",g); if (g==f) { print; exit } }')
        name=${real:-$name}
      fi
      echo "    <public type=\"$type\" name=\"$name\" id=\"$id\"/>"
    done
    echo '</resources>'; } > "$OUT/res-pinned/values/public.xml"
  PIN_ARGS=(-S "$OUT/res-pinned")
  log "src/main/java/$APP_R_REL is hand-written: its $(grep -c '<public ' "$OUT/res-pinned/values/public.xml") ids are pinned (target/android/res-pinned/values/public.xml)"
fi
EXTRA=$(printf '%s\n' "${MAIN_PKGS[@]}" "${TEST_PKGS[@]}" | sort -u | paste -sd: -)
ASSET_ARGS=(); [ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" -I "$FW" \
  -S "$APP_RES" "${PIN_ARGS[@]}" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$OUT/r" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

# alias R.styleable.S_android_X to S_X for attrs that were dropped above
while read -r s a; do
  [ -n "$s" ] || continue
  find "$OUT/r" -name R.java -exec \
    sed -i -E "s/^( *)public static (final )?int ${s}_${a} = ([0-9]+);/&\n\1public static \2int ${s}_android_${a} = \3;/" {} +
done < <(sort -u "$OUT/styleable-aliases.txt")

# --- 5: compile R classes (the app's: the hand-written one if there is one, else aapt's) ---
R_MAIN=(); R_TEST=()
for p in "${MAIN_PKGS[@]}"; do
  if [ -f "$BASE/src/main/java/${p//.//}/R.java" ] && [ "$p" != "$APP_PKG" ]; then   # a hand-written library R wins
    bash "$BASE/tools/check-app-r.sh" "$BASE/src/main/java/${p//.//}/R.java" "$OUT/R.txt"
    R_MAIN+=("$BASE/src/main/java/${p//.//}/R.java")
  else R_MAIN+=("$OUT/r/${p//.//}/R.java"); fi
done
for p in "${TEST_PKGS[@]}"; do
  printf '%s\n' "${MAIN_PKGS[@]}" | grep -qx "$p" || R_TEST+=("$OUT/r/${p//.//}/R.java")
done
if [ -f "$HAND_R" ]; then
  bash "$BASE/tools/check-app-r.sh" "$HAND_R" "$OUT/R.txt"   # every id it names must be aapt's
  R_MAIN+=("$HAND_R")   # also compiled here so that kapt (which sees target/aar-classes) resolves R
else
  R_MAIN+=("$OUT/r/$APP_R_REL")
fi
javac --release "$JAVA_RELEASE" -nowarn -encoding UTF-8 -d "$T/aar-classes" "${R_MAIN[@]}"
[ ${#R_TEST[@]} -eq 0 ] || javac --release "$JAVA_RELEASE" -nowarn -encoding UTF-8 -cp "$T/aar-classes" -d "$T/aar-test-classes" "${R_TEST[@]}"

# --- 6: onto the class paths of kotlinc / javac / surefire (hard links: no copy of the bytes) ---
cp -a -l "$T/aar-classes/." "$T/classes/" 2>/dev/null || cp -a "$T/aar-classes/." "$T/classes/"
cp -a -l "$T/aar-test-classes/." "$T/test-classes/" 2>/dev/null || cp -a "$T/aar-test-classes/." "$T/test-classes/"
touch "$T/classes/.aar-classes" "$T/test-classes/.aar-classes"
log "resources.ap_ $(stat -c %s "$OUT/resources.ap_") bytes; R classes: ${#R_MAIN[@]} main, ${#R_TEST[@]} test-only; $(ls "$AAR/main" | wc -l) main + $(ls "$AAR/test" | wc -l) test AARs on the class paths"
cp "$LIST" "$OUT/aars.txt"
touch "$STAMP"
