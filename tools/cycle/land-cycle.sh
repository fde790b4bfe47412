#!/bin/bash
# land-cycle.sh <worktree>: moves the cycle list from src/pending/java to src/main/java (git mv), applies the scc patches,
# adds the cycle's tests; then run mvn -B -o test there.
set -e
cd "$1"
while read -r p; do [ -z "$p" ] && continue
  if [ -f src/pending/java/$p ]; then mkdir -p $(dirname src/main/java/$p); git mv src/pending/java/$p src/main/java/$p; fi
done < /work/coord/scc-list.txt
for py in /work/coord/scc-patches/*.py; do [ -f "$py" ] && python3 $py; done
for t in /work/coord/scc-patches/*Test.kt; do [ -f "$t" ] || continue; pk=$(grep -m1 '^package' $t | awk '{print $2}' | tr . /); mkdir -p src/test/java/$pk; cp $t src/test/java/$pk/; git add src/test/java/$pk/$(basename $t); done
git add -A src/main/java
echo moved
