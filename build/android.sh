#!/bin/bash
# Android part of the Maven build, run in generate-sources (after dependency:copy-dependencies put
# the AARs in target/aars): unpacks each AAR's classes into target/classes (the test-only AARs into
# target/test-classes), compiles and links the libraries', stubs' and app's resources with Debian's
# aapt2 against framework-res.apk, writes the app's R and an R of each library package holding that
# library's symbols with the final ids, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=dyna.logix.bookmarkbubbles.widgets
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/aar $T/flat $GEN

# Test-only AARs that Robolectric brings (androidx.test monitor and espresso idling resource).
is_test_aar() { case "$1" in monitor-*|espresso-*) return 0;; esac; return 1; }

libs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    dest=$T/classes; is_test_aar "$name" && dest=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' > /dev/null
    done
    touch "$dir/.done"
  fi
  is_test_aar "$name" && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $T/flat/$name.zip ] || aapt2 compile --dir "$dir/res" -o $T/flat/$name.zip
    libs+=("$name")
  fi
done

# The stand-ins' resources, then the app's: compiled last so that they win.
inputs=()
for name in "${libs[@]}"; do inputs+=(-R $T/flat/$name.zip); done
if [ -d stubs/res ]; then
  rm -f $T/flat/stubs.zip; aapt2 compile --dir stubs/res -o $T/flat/stubs.zip; inputs+=(-R $T/flat/stubs.zip)
fi
rm -f $T/flat/app.zip; aapt2 compile --dir src/main/res -o $T/flat/app.zip; inputs+=(-R $T/flat/app.zip)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)

rm -rf $GEN; mkdir -p $GEN
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  "${inputs[@]}" "${assets[@]}" --java $GEN --output-text-symbols $T/R.txt -o $T/resources.ap_

# An R for each library package, holding only the symbols of that library's R.txt.
write_r() { # package symbols-file
  local pkg=$1 syms=$2 out=$GEN/${1//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; line[key] = $0; next }
    { key = $2 " " $3; if (key in line && !(key in seen)) { seen[key] = 1; types[$2] = types[$2] key "\n" } }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in types) {
        print "  public static final class " t " {"
        n = split(types[t], keys, "\n")
        for (i = 1; i <= n; i++) {
          if (keys[i] == "") continue
          split(line[keys[i]], f, " ")
          v = line[keys[i]]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
          print "    public static final " f[1] " " f[3] " = " (f[1] == "int[]" ? "new int[]" : "") v ";"
        }
        print "  }"
      }
      print "}"
    }' $T/R.txt "$syms" > "$out"
}
for name in "${libs[@]}"; do
  dir=$T/aar/$name
  [ -f "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && write_r "$pkg" "$dir/R.txt"
done
# The stand-ins' R classes: stubs/res/<package>.txt lists the symbols of each, in R.txt form.
for syms in stubs/*.R.txt; do
  [ -f "$syms" ] && write_r "$(basename "$syms" .R.txt)" "$syms"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
