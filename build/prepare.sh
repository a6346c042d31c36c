#!/usr/bin/env bash
# Build step (antrun, generate-sources): puts the classes of every AAR on the class path and makes R.java
# and the compiled resources with Debian's aapt, linked against the framework resources of android-all 14.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/gen" && mkdir -p "$t/aar" "$t/gen" "$t/classes"
pkgs=()
res=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$t/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 rejects some aapt2-only forms: rewrite them
    macros=$(cat "$d"/res/values*/*.xml | perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
    [ -z "$macros" ] || MACROS="$macros" find "$d/res" -name '*.xml' -exec perl -pi -e '
      BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} } s#\@macro/([\w.]+)#$m{$1} // $&#ge' {} +
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e '
      s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
      s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g;
      s#<attr format="[^"]*" (name="android:[^"]+")#<attr $1#g;
      s#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="$1">$2</item>#g;
      s#\s*<macro name="[^"]+">[^<]*</macro>##g;' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")")
  fi
done
# the same R under the other package names the code imports
pkgs+=(syvitec.cyrivia resources app)
mkdir -p "$t/fw"
(cd "$t/fwres" && jar --create --no-compress --no-manifest --file ../fw/framework.apk AndroidManifest.xml resources.arsc)
# assets made from plain folders: each folder <name>.zip under src/main/assets-src becomes the zip <name>.zip
# with its MD5 checksum beside it in <name>.zip.MD5; other files are copied as they are (fixed dates: same zip, same sum)
rm -rf "$t/assets" && mkdir -p "$t/assets"
if [ -d src/main/assets-src ]; then
  cp -r src/main/assets-src/. "$t/assets/"
  find "$t/assets" -exec touch -d '2000-01-01 00:00:00' {} +
  find "$t/assets" -depth -type d -name '*.zip' | while read -r d; do
    jar --create --no-manifest --file "$d.tmp" -C "$d" . && rm -rf "$d" && mv "$d.tmp" "$d"
    md5sum "$d" | cut -d' ' -f1 > "$d.MD5"
  done
fi
assets=(-A "$t/assets")
[ -d src/main/assets ] && assets+=(-A src/main/assets)
# test-only resources (qualified folders under src/test/res that tests pick with Robolectric qualifiers)
[ -d src/test/res ] && res+=(-S src/test/res)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I "$t/fw/framework.apk" -J "$t/gen" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.norronia.hfmfg\n' \
  "$(pwd)/$t/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
