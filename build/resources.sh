#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar/{main,test}, then compiles the app's resources and
# the main libraries' resources with Debian's aapt into target/resources.ap_ (Robolectric loads it) and
# the libraries' R.java files. The app's own R.java is hand-written; public.xml pins its ids.
set -e
T=target
for kind in main test; do
  mkdir -p "$T/aar-x/$kind"
  for f in "$T/aar/$kind"/*.aar; do
    [ -e "$f" ] || continue
    d="$T/aar-x/$kind/$(basename "$f" .aar)"
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  done
done
rm -rf "$T/aar-res"
res="-S src/main/res"
pkgs=""
for d in "$T"/aar-x/main/*; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    mkdir -p "$T/aar-res/$n"
    cp -r "$d/res" "$T/aar-res/$n/"
    # what old aapt can't read in today's AAR resources
    find "$T/aar-res/$n/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\( */\)>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res="$res -S $T/aar-res/$n/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
mkdir -p "$T/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$T/resources.ap_" -J "$T/generated-sources/aapt"
rm -f "$T/generated-sources/aapt/com/peldalor/loc/R.java"
