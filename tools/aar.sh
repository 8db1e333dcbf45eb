#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aar.classpath) and runs Debian's aapt over the app's
# and their resources: R sources, target/resources.ap_ and Robolectric's test_config.properties.
# Also makes the backend stand-in's TLS key for api.example (target/backend.p12), which the tests trust.
set -eu
cd "$(dirname "$0")/.."
top=$PWD
out=target
mkdir -p $out
[ -f $out/backend.p12 ] || keytool -genkeypair -alias api.example -keyalg RSA -dname CN=api.example \
    -ext SAN=dns:api.example -validity 3650 -storetype PKCS12 -keystore $out/backend.p12 -storepass changeit > /dev/null
[ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets $out/aar.classpath -newer $out/resources.ap_ 2>/dev/null)" ] \
    && [ -f $out/resources.ap_ ] && exit 0
rm -rf $out/aar $out/assets $out/generated-sources/r
mkdir -p $out/aar $out/assets $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
cp -r src/main/assets/. $out/assets/ 2>/dev/null || true
res=(-S src/main/res)
packages=()
i=0
IFS=: read -ra aars < $out/aar.classpath || true
for aar in "${aars[@]}"; do
    i=$((i + 1))
    dir=$out/aar/$i
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -x 'META-INF/*' -d $out/classes || [ $? -eq 11 ]
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." $out/assets/
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $out/assets \
    -J $out/generated-sources/r -F $out/resources.ap_ --extra-packages "$extra"
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_merged_assets=$top/$out/assets
android_custom_package=com.zennolor.upstart
PROPS
