# Puts the classes of the AARs that Maven copied to target/aar into target/classes and makes the
# R classes and the resource table (target/jawaeye.ap_) with Debian's aapt.
set -e
cd target
rm -rf aar-unzipped r-sources
mkdir -p classes r-sources aar-unzipped
packages=""
resources=""
for aar in aar/*.aar; do
    dir=aar-unzipped/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -d "$dir/res" ]; then
        resources="$resources -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
# aapt takes ids only as <item type="id">.
sed -i 's/<id name=/<item type="id" name=/g' aar-unzipped/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res $resources -I /usr/share/android-framework-res/framework-res.apk -J r-sources -F jawaeye.ap_
javac -nowarn -d classes $(find r-sources -name R.java)
