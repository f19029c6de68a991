#!/bin/sh
# Run by Maven in the initialize phase (pom.xml, prepare-android). Maven puts no AAR on a class path, so this
# unpacks the AARs copied to target/aars, puts their classes into target/classes (test AARs into
# target/test-classes), and links the app's resources with theirs through Debian's aapt: R.java for the app and
# each AAR package, and target/resources.ap_ for Robolectric (see src/test/resources/com/android/tools).
set -e
framework=$1
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=""
packages=""
for scope in compile test; do
    for aar in $t/aars/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        out=$t/classes
        [ $scope = test ] && out=$t/test-classes
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
        [ $scope = compile ] || continue
        [ -d "$dir/res" ] && res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
    --extra-packages "${packages#:}" -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_

# Replacement backend (stubs/server): a self-signed certificate for the app's five hosts (key: stub-server.p12) and a
# trust store holding it for the test JVM (stub-trust.p12), both with password stubpass; made once.
if [ ! -f $t/stub-server.p12 ] || [ ! -f $t/stub-trust.p12 ]; then
    rm -f $t/stub-server.p12 $t/stub-trust.p12
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
        -ext SAN=dns:api.mealmates.example,dns:api.service.example,dns:api.mealbuddy.example,dns:chatbox.app.example,dns:chatgroup.example \
        -storetype PKCS12 -keystore $t/stub-server.p12 -storepass stubpass -keypass stubpass
    keytool -exportcert -rfc -alias stub -keystore $t/stub-server.p12 -storepass stubpass -file $t/stub-server.crt
    keytool -importcert -noprompt -alias stub -file $t/stub-server.crt -storetype PKCS12 -keystore $t/stub-trust.p12 -storepass stubpass
fi
