#!/bin/bash
# Unpacks the AARs Maven copied to target/aars (classes into target/classes) and has aapt2 build R and the
# resource table from their res/ and src/main/res. The first commit's androidx/** files are the R classes of
# androidx.recyclerview and androidx.lifecycle.runtime, so no R is made for those two; stable-ids.txt keeps their numbers.
set -e
t=target
rm -rf $t/aar $t/flat $t/generated-sources/r
mkdir -p $t/aar $t/flat $t/classes $t/generated-sources/r
packages=
zips=
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
    zips="$zips $t/flat/$name.zip"
  fi
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  case $package in androidx.recyclerview|androidx.lifecycle.runtime) ;; *) packages="$packages:$package" ;; esac
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay $zips $t/flat/app.zip \
  --stable-ids stable-ids.txt --java $t/generated-sources/r --extra-packages "${packages#:}"
