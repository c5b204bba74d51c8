#!/bin/bash
# Unzips the classes.jar of each AAR that maven-dependency-plugin copied to <build dir>/aars:
# the support library into <build dir>/classes, Robolectric's test-only AARs into <build dir>/test-classes.
set -e
cd "$(dirname "$0")/.."
t="${1:-target}"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-tmp"
for f in "$t"/aars/*.aar; do
  case "$(basename "$f")" in
    androidx.*) out="$t/test-classes" ;;
    *) out="$t/classes" ;;
  esac
  unzip -p "$f" classes.jar > "$t/aar-tmp/classes.jar"
  unzip -qo "$t/aar-tmp/classes.jar" -x 'META-INF/*' -d "$out"
done
