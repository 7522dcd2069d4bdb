#!/usr/bin/env bash
# Unpacks every AAR that copy-dependencies left in target/aars into target/aar/<name>/, and its
# classes.jar and libs/*.jar into target/classes (main AARs) or target/test-classes (test-only AARs).
set -euo pipefail
target=$1
mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class'
  done
  touch "$dir/.done"
done
