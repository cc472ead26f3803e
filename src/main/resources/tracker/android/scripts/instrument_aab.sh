#!/usr/bin/env bash
# Instruments the base module's dex files of an Android App Bundle, then signs it when SIGN=1.
#
# Usage: instrument_aab.sh <uninstrumented aab> <output aab> <specs file> [jarsigner options... alias]
# Environment: INSTRUMENTOR, REDEX_CONFIG, ANDROID_JAR, TMPDIR, and optionally DEBUG=1,
# PRESERVE_PRIMARY_DEX=true, SIGN=1 with KS_PASS and KEY_PASS, which the jarsigner options name.
set -euo pipefail
if [ "${DEBUG:-}" = 1 ]; then set -x; fi

input=$(realpath "$1") output=$(realpath "$2") specs=$3
shift 3
work=$(mktemp -d "${TMPDIR:-/tmp}/instrument_aab.XXXXXX")
trap 'rm -rf "$work"' EXIT

python3 -m zipfile -e "$input" "$work/bundle"
dexes=("$work"/bundle/base/dex/*.dex)
if [ ! -e "${dexes[0]}" ]; then
  echo "No base/dex/*.dex in $input" >&2
  exit 1
fi

instrumentor_args=()
if [ "${PRESERVE_PRIMARY_DEX:-false}" = true ]; then instrumentor_args+=(--preserve-primary-dex); fi
"$INSTRUMENTOR" --config "$REDEX_CONFIG" --specs "$specs" --android-jar "$ANDROID_JAR" \
  "${instrumentor_args[@]}" --out "$work/dex" "${dexes[@]}"
cp "$work"/dex/*.dex "$work/bundle/base/dex/"
rm -f "$work"/bundle/META-INF/MANIFEST.MF "$work"/bundle/META-INF/*.SF "$work"/bundle/META-INF/*.RSA
(cd "$work/bundle" && python3 -m zipfile -c "$work/instrumented.aab" *)

if [ "${SIGN:-}" = 1 ]; then
  # The alias comes last, after the bundle.
  jarsigner "${@:1:$#-1}" -signedjar "$output" "$work/instrumented.aab" "${@: -1}"
else
  cp "$work/instrumented.aab" "$output"
fi
echo "Instrumented $output"
