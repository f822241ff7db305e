# Unpacks the AARs into target/classes; aapt links all resources into target/res.apk and writes their R.
set -e
cd target && rm -rf ax gen && mkdir -p ax gen classes
res= pkgs=
for a in aar/*.aar; do
  d=ax/$(basename "$a" .aar) && unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ ! -d "$d/res" ] || { find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +; res="$res -S $d/res"; }
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --non-constant-id --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk --extra-packages "${pkgs#:}"
rm gen/ru/dormelor/remote/R.java
javac -nowarn -d classes $(find gen -name R.java)
