#!/usr/bin/env python3
"""Build-time: link src/main/java and stubs/ into one source tree, less the excluded files.

Usage: sources.py <project dir> <out dir> [excluded path ...]
An excluded path is relative to the project (a file, or a folder for all below it). kotlinc has no
exclude option, so both kotlinc and javac compile the linked tree (pom.xml's EXCLUDE list).
"""
import os, shutil, sys

base, out, excluded = sys.argv[1], sys.argv[2], [e.strip().rstrip('/') for e in sys.argv[3:] if e.strip()]
shutil.rmtree(out, ignore_errors=True)
linked = 0
for root in ('src/main/java', 'stubs'):
    top = os.path.join(base, root)
    for d, _, files in os.walk(top):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), base)
            if any(rel == e or rel.startswith(e + '/') for e in excluded):
                continue
            dest = os.path.join(out, os.path.relpath(os.path.join(d, f), top))
            if os.path.exists(dest):
                sys.exit('sources: %s is in src/main/java and stubs/' % rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            os.symlink(os.path.join(d, f), dest)
            linked += 1
print('sources: %d files linked, %d paths excluded' % (linked, len(excluded)))
