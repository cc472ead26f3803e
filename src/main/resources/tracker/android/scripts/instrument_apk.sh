#!/usr/bin/env bash
# Instruments an APK with the redex script and the instrumentor, then signs it when SIGN=1.
#
# Usage: instrument_apk.sh <uninstrumented apk> <output apk> <specs file> [apksigner sign arguments]
# Environment: INSTRUMENTOR, REDEX_PY, REDEX_CONFIG, ANDROID_JAR, TMPDIR, and optionally DEBUG=1,
# PRESERVE_PRIMARY_DEX=true, SIGN=1 with KS_PASS and KEY_PASS, which the signing arguments name.
set -euo pipefail
if [ "${DEBUG:-}" = 1 ]; then set -x; fi

input=$1 output=$2 specs=$3
shift 3
work=$(mktemp -d "${TMPDIR:-/tmp}/instrument_apk.XXXXXX")
trap 'rm -rf "$work"' EXIT

redex_args=()
if [ "${PRESERVE_PRIMARY_DEX:-false}" = true ]; then redex_args+=(--preserve-primary-dex); fi
"$REDEX_PY" --instrumentor "$INSTRUMENTOR" --config "$REDEX_CONFIG" --specs "$specs" \
  --android-jar "$ANDROID_JAR" "${redex_args[@]}" -o "$work/instrumented.apk" "$input"

if [ "${SIGN:-}" = 1 ]; then
  zipalign -f 4 "$work/instrumented.apk" "$work/aligned.apk"
  apksigner sign "$@" --out "$output" "$work/aligned.apk"
else
  cp "$work/instrumented.apk" "$output"
fi
echo "Instrumented $output"
