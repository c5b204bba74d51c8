#!/bin/bash
# Packages the manifest and res/ with Debian's aapt into <build dir>/resources.ap_, each resource at its R.java id.
set -e
cd "$(dirname "$0")/.."
t="${1:-target}"
rm -rf "$t/res" && mkdir -p "$t" && cp -r src/main/res "$t/res"
python3 tools/public.py src/main/java/com/jalnovia/eye/R.java "$t/res"
aapt package -f -M src/main/AndroidManifest.xml -S "$t/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
