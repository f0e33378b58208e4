#!/bin/bash
# Build step run by pom.xml: puts the classes of the AAR dependencies (given as arguments) into
# target/classes and makes R and target/app.apk from the app's and the AARs' resources with aapt.
set -e
t=target; rm -rf $t/aar $t/r; mkdir -p $t/aar $t/classes $t/r $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar); unzip -qo "$a" -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S $d/res); pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -J $t/r -F $t/app.apk \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pkgs#:}
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
