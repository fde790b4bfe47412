#!/usr/bin/env bash
# Moves files that fail to compile back to src/pending (git mv), until the build compiles.
cd "$(dirname "$0")/.."
for i in $(seq 1 15); do
  mvn -B -o test-compile > /tmp/prune.log 2>&1 && { echo "compiles"; exit 0; }
  files=$(grep -E '^\[ERROR\] /work/main/src/main/java/' /tmp/prune.log | sed -E 's|^\[ERROR\] /work/main/src/main/java/([^:]+):.*|\1|' | sort -u)
  [ -z "$files" ] && { echo "no file errors"; grep ERROR /tmp/prune.log | head -20; exit 1; }
  for f in $files; do mkdir -p "src/pending/java/$(dirname "$f")"; git mv "src/main/java/$f" "src/pending/java/$f"; echo "moved $f"; done
done
