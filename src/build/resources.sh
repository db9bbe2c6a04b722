#!/usr/bin/env bash
# Does here what Android's build tools do for the app: puts each AAR's classes on the class path,
# merges the libraries' manifests into the app's, makes R (Debian's aapt 1) and resources.ap_ from the
# app's and the AARs' resources, writes BuildConfig, and tells Robolectric where all of it is.
# Called by Maven (pom.xml) with the project's folder as its argument.
set -euo pipefail
base=$1
t=$base/target
pkg=dev.into.genericwebview
framework=/usr/share/android-framework-res/framework-res.apk
work=$t/aar
gen=$t/generated-sources/aapt
merged=$t/merged
rm -rf "$work" "$gen" "$merged"
mkdir -p "$work" "$gen" "$merged/assets" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=()
manifests=()
for scope in main test; do
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    [ "$scope" = test ] && continue
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$merged/assets/"
    manifests+=("$dir/AndroidManifest.xml")
    packages+=("$(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 does not know what aapt 2 accepts: write those forms its way
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s{<id name=}{<item type="id" name=}g;
        s{(<attr\b[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge;' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
      res+=(-S "$dir/res")
    fi
  done
done

# The libraries' components (Firebase's init provider and component registrars among them) go into
# the app's manifest, as Android's manifest merger does.
python3 - "$base/src/main/AndroidManifest.xml" "$merged/AndroidManifest.xml" "${manifests[@]}" <<'EOF'
import sys
import xml.etree.ElementTree as ET
A = "{http://schemas.android.com/apk/res/android}name"
ET.register_namespace("android", "http://schemas.android.com/apk/res/android")
ET.register_namespace("tools", "http://schemas.android.com/tools")
app_manifest = ET.parse(sys.argv[1])
root = app_manifest.getroot()
application = root.find("application")
package = root.get("package")

def merge(into, children):
    for child in children:
        twin = next((e for e in into if e.tag == child.tag and e.get(A) == child.get(A)), None)
        if twin is None:
            into.append(child)
        elif child.tag != "meta-data":
            merge(twin, list(child))

for path in sys.argv[3:]:
    library = ET.parse(path).getroot()
    merge(root, [e for e in library if e.tag == "uses-permission"])
    if library.find("application") is not None:
        merge(application, list(library.find("application")))
text = ET.tostring(root, encoding="unicode").replace("${applicationId}", package)
open(sys.argv[2], "w").write('<?xml version="1.0" encoding="utf-8"?>\n' + text)
EOF

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$merged/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -A "$merged/assets" -J "$gen" --extra-packages "$extra" -F "$t/resources.ap_"

# A debug build's BuildConfig, as Android's build writes it
mkdir -p "$gen/dev/into/genericwebview"
cat > "$gen/dev/into/genericwebview/BuildConfig.java" <<EOF
package $pkg;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
EOF
find "$gen" -name '*.java' > "$t/generated-sources.txt"
javac -nowarn -encoding UTF-8 -d "$t/classes" @"$t/generated-sources.txt"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$merged/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$merged/assets
android_custom_package=$pkg
EOF
