#!/usr/bin/env bash
# Compiles each JNI stand-in stubs/native/<name>.c into <out>/lib<name>.so.
# usage: native.sh <java.home> <out dir>
set -e
java_home=$1; out=$2
mkdir -p "$out"
for src in "$(dirname "$0")"/../stubs/native/*.c; do
  [ -e "$src" ] || continue
  lib="$out/lib$(basename "$src" .c).so"
  [ "$lib" -nt "$src" ] && continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$lib" "$src"
done
