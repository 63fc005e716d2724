#!/usr/bin/env bash
# Unpacks the AARs in $1 into class folder $2, then makes R (in $3) and the resource APK $4
# from src/main and the AARs' resources with Debian's aapt, linked against framework-res $5.
set -e
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
main=$(cd "$(dirname "$0")/.." && pwd)/main
res=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows <item type="id"/> only, not the shorter <id/>.
    sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' "$dir"/res/values/*.xml 2>/dev/null || true
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# API 29's framework-res lacks the foregroundServiceType "health" (API 34): aapt gets a copy
# without it; Robolectric reads the manifest itself.
manifest=$(dirname "$apk")/AndroidManifest.xml
sed 's/ android:foregroundServiceType="[^"]*"//' "$main/AndroidManifest.xml" > "$manifest"
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay -J "$rdir" -F "$apk" -M "$manifest" \
  -I "$framework" -S "$main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
