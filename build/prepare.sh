#!/usr/bin/env bash
# Build step run by Maven (generate-sources): the sources to compile, the AARs' classes,
# and the resources compiled with Debian's aapt into target/app.apk plus the R classes.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Main sources less the other-version files kept out of the build (see README).
rm -rf $T/main-src && mkdir -p $T/main-src
cp -r src/main/java/. $T/main-src/
rm -f $T/main-src/fold/core/MappedBytes.kt $T/main-src/fold/core/ArrayBytes.kt $T/main-src/fold/core/Platform_jvm.kt

# AAR classes on the class path (target/classes comes first on every class path).
mkdir -p $T/classes
res_args=() packages=()
for f in $T/aar/*.aar; do
  aar=$T/aar-x/$(basename "$f" .aar)
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar" && unzip -qo "$f" -d "$aar"
    # aapt (version 1) knows ids only in the <item type="id"> form.
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
  fi
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
  if [ -d "$aar/res" ] && [ -f "$aar/AndroidManifest.xml" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

# Resources: the app's own first, then the libraries', linked against the framework.
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/app.apk
# fold.app's R.java is the project's own (its numbers are pinned by res/values/public.xml).
rm -f $T/generated-sources/aapt/fold/app/R.java

# The stand-in servers' certificate (stubs/fold/standin), and the trust store the tests use.
if [ ! -f $T/tls/trust.p12 ]; then
  mkdir -p $T/tls
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=maps.example \
    -ext SAN=dns:maps.example,dns:fold-library.example -keystore $T/tls/server.p12 -storetype PKCS12 \
    -storepass changeit -keypass changeit -noprompt >/dev/null
  keytool -exportcert -alias standin -keystore $T/tls/server.p12 -storepass changeit -file $T/tls/standin.cer >/dev/null
  keytool -importcert -alias standin -file $T/tls/standin.cer -keystore $T/tls/trust.p12 -storetype PKCS12 \
    -storepass changeit -noprompt >/dev/null
fi

# Where Robolectric finds the compiled resources.
mkdir -p $T/robolectric/com/android/tools
cat > $T/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.apk
android_custom_package=fold.app
PROPS
