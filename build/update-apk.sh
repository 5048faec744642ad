#!/usr/bin/env bash
# Makes an update APK of this app at another version: the manifest and resources packaged by aapt,
# signed with jarsigner by the release key that the build made (the installed app's key on the
# app host). Usage, after a build: build/update-apk.sh CODE NAME [OUT]
set -euo pipefail
cd "$(dirname "$0")/.."
code=$1 name=$2 out=${3:-target/stubs/update-$1.apk}
aapt package -f -M target/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk \
    --version-code "$code" --version-name "$name" --replace-version -F "$out"
jarsigner -keystore target/stubs/release.p12 -storepass changeit "$out" release > /dev/null
echo "$out"
