#!/usr/bin/env python3
"""Stand-in for the redex script, which can't be had here.

It unpacks the APK, hands its dex files, the specs and the config to the instrumentor, and packs
the APK again with the dex files the instrumentor wrote. Old signature files are left out.

Usage: redex.py --instrumentor BIN --config FILE --specs FILE --android-jar FILE
                [--preserve-primary-dex] -o OUTPUT_APK INPUT_APK
"""
import argparse
import json
import os
import re
import subprocess
import sys
import tempfile
import zipfile

SIGNATURE = re.compile(r"META-INF/(MANIFEST\.MF|[^/]+\.(SF|RSA|DSA|EC))$")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--instrumentor", required=True)
    parser.add_argument("--config", required=True)
    parser.add_argument("--specs", required=True)
    parser.add_argument("--android-jar", required=True)
    parser.add_argument("--preserve-primary-dex", action="store_true")
    parser.add_argument("-o", "--out", required=True)
    parser.add_argument("apk")
    args = parser.parse_args()

    with open(args.config) as f:
        dex_pattern = re.compile(json.load(f)["dex_pattern"])
    with zipfile.ZipFile(args.apk) as apk, tempfile.TemporaryDirectory() as work:
        dexes = [n for n in apk.namelist() if dex_pattern.fullmatch(n)]
        if not dexes:
            sys.exit("redex: no dex files in " + args.apk)
        apk.extractall(os.path.join(work, "in"), dexes)
        out_dir = os.path.join(work, "out")
        command = [args.instrumentor, "--config", args.config, "--specs", args.specs,
                   "--android-jar", args.android_jar, "--out", out_dir]
        if args.preserve_primary_dex:
            command.append("--preserve-primary-dex")
        subprocess.run(command + [os.path.join(work, "in", d) for d in dexes], check=True)
        with zipfile.ZipFile(args.out, "w") as out:
            for info in apk.infolist():
                if SIGNATURE.match(info.filename):
                    continue
                if info.filename in dexes:
                    with open(os.path.join(out_dir, os.path.basename(info.filename)), "rb") as f:
                        out.writestr(info, f.read())
                else:
                    out.writestr(info, apk.read(info))
    print("redex: wrote " + args.out)


if __name__ == "__main__":
    main()
