#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin). Needs: unzip, aapt (Debian: aapt, android-framework-res), java.
#  1. explodes target/aars/*.aar (copied there by maven-dependency-plugin) into target/aar/<name>/
#     and unzips their classes.jar (+ libs/*.jar) into target/classes, so kotlinc/javac/surefire see them
#  2. aapt: app res + all library res (overlays) -> R.java for the app + every library package, resource apk
#  3. view binding classes for src/main/res/layout/*.xml
#  4. links src/main/java into target/app-src (the main source root), less the paths given in $1 (pom.xml's build.excluded)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# target/classes is wiped too: kapt sees it (the AAR classes are unzipped there), and a stale Foo_Factory.class
# or DaggerAppComponent.class from a previous build would make Dagger skip generating it.
rm -rf $T/aar $T/classes $T/generated-sources/r $T/generated-sources/viewbinding $T/app-src
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-sources/viewbinding $T/app-src

excluded=" $(echo ${1:-}) "
(cd src/main/java && find . -type f -printf '%P\n') | while read -r f; do
  skip=
  for e in $excluded; do case "$f" in "$e"|"$e"/*) skip=1 ;; esac; done
  [ -n "$skip" ] && continue
  mkdir -p "$T/app-src/$(dirname "$f")"
  ln -s "$PWD/src/main/java/$f" "$T/app-src/$f"
done

res_args=(-S src/main/res)
fix_args=()
pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  mkdir -p "$d"
  unzip -q -o "$f" -d "$d" -x 'jni/*' 'lint.jar' 'proguard.txt' 'public.txt' 'annotations.zip' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d $T/classes -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]  # 11: nothing excluded
  done
  if [ -d "$d/res" ]; then
    fix_args+=("$d/res" "$d/res-fixed")
    res_args+=(-S "$d/res-fixed")
  fi
  # a library whose classes reference its own R has a non-empty R.txt
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)=$d/R.txt")
  fi
done
python3 tools/fix_res.py "${fix_args[@]}"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" "${res_args[@]}" \
  --extra-packages nl.vallelix.spar:com.vallelix \
  -J $T/generated-sources/r --output-text-symbols $T \
  -F $T/resources.ap_

# R classes of the libraries (their classes.jar reference <lib package>.R), ids taken from the app's R.txt
python3 tools/gen_lib_r.py $T/R.txt $T/generated-sources/r "${pkgs[@]}"

java tools/ViewBindingGen.java src/main/res/layout nl.vallelix.vallelix $T/generated-sources/viewbinding
