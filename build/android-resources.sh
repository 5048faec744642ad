#!/usr/bin/env bash
# Build step (generate-sources): puts the AndroidX AARs' classes on the class paths, packages the
# app's and the libraries' resources with Debian's aapt, checks that the checked-in R.java keeps
# aapt's ids, makes the stand-in servers' certificate, the release key with an update APK, and the
# app host's argument file.
set -euo pipefail
target=$1 framework=$2 jvmargs=$3
cd "$(dirname "$0")/.."
aar=$target/aar res=$target/aar-res gen=$target/generated-sources/r aapt=$target/aapt
rm -rf "$aar" "$res" "$gen" "$aapt"
mkdir -p "$aar" "$res" "$gen" "$aapt" "$target/classes" "$target/test-classes" "$target/stubs"
sources=() packages=()
for scope in main test; do
    out=$target/classes
    [ $scope = test ] && out=$target/test-classes
    for file in "$target/aars/$scope"/*.aar; do
        name=$(basename "$file" .aar)
        # Test-scope copies of the app's own libraries stay on the main class path only.
        [ $scope = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        unzip -qo "$file" -d "$aar/$name"
        for jar in "$aar/$name/classes.jar" "$aar/$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ $scope = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/$name/AndroidManifest.xml" | head -1)")
        if [ -n "$(ls -A "$aar/$name/res" 2>/dev/null)" ]; then
            cp -r "$aar/$name/res" "$res/$name"
            # aapt v1 knows neither <id name=…/> nor the API 31 attribute android:lStar.
            find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>##g' {} +
            sources+=(-S "$res/$name")
        fi
    done
done
# framework-res is API 29: dataExtractionRules (API 31) is left out of aapt's copy.
sed 's# android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
aapt package -f --auto-add-overlay --non-constant-id -M "$target/AndroidManifest.xml" -S src/main/res "${sources[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$aapt" -m --extra-packages "$(IFS=:; echo "${packages[*]}")"
ids() { awk '/class [a-z]+ /{for(i=1;i<=NF;i++) if($i=="class") type=$(i+1)} match($0,/[A-Za-z_0-9]+ *= *0x[0-9a-f]+/){s=substr($0,RSTART,RLENGTH); gsub(/ /,"",s); print type "." s}' "$1" | sort; }
missing=$(comm -23 <(ids src/main/java/ru/nortetia/radio/R.java) <(ids "$aapt/ru/nortetia/radio/R.java"))
[ -z "$missing" ] || { echo "R.java ids differ from aapt's: $missing" >&2; exit 1; }
rm "$aapt/ru/nortetia/radio/R.java"
cp -r "$aapt"/. "$gen"
# The stand-in servers' certificate, trusted by the tests' and the host's JVM.
if [ ! -f "$target/stubs/trust.p12" ]; then
    keytool -genkeypair -keystore "$target/stubs/server.p12" -storetype PKCS12 -storepass changeit -alias stubs \
        -keyalg RSA -keysize 2048 -dname CN=stubs -validity 3650 \
        -ext SAN=dns:radio.example,dns:radio-updates.example,dns:stream-host.example,dns:localhost
    keytool -exportcert -keystore "$target/stubs/server.p12" -storepass changeit -alias stubs -file "$target/stubs/stubs.cer"
    keytool -importcert -noprompt -keystore "$target/stubs/trust.p12" -storetype PKCS12 -storepass changeit -alias stubs -file "$target/stubs/stubs.cer"
fi
# The release key that signs the app's update APKs, and one update to serve (version 3, 0.1.2).
[ -f "$target/stubs/release.p12" ] || keytool -genkeypair -keystore "$target/stubs/release.p12" -storetype PKCS12 \
    -storepass changeit -alias release -keyalg RSA -keysize 2048 -dname CN=nortetia -validity 3650
bash build/update-apk.sh 3 0.1.2 > /dev/null
echo "$jvmargs -cp $target/test-classes:$target/classes:$(cat "$target/host-classpath.txt") ru.nortetia.radio.host.AppHost" > "$target/host.args"
