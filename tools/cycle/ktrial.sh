#!/bin/bash
# Fast trial of the user-class cycle: ktrial.sh <worktree> [name]
# Copies <worktree>/src and stubs to /tmp/trial-<name>, moves the files of /work/coord/scc-list.txt from
# src/pending/java to src/main/java, applies /work/coord/scc-patches/*.py (cwd = the copy), then compiles
# with kotlinc (and javac) only the list plus every file that differs from main's base snapshot, against
# main's compiled classes. Files in /work/coord/extra-<name>.txt (if any) are moved and compiled too (not part of the cycle) (/work/coord/base/classes). Errors: /work/coord/errors-<name>.txt, summary on stdout.
set -u
WT=$(cd "$1" && pwd); NAME=${2:-$(basename $WT)}
T=/tmp/trial-$NAME; B=/work/coord/base; M=~/.m2/repository
rm -rf $T; mkdir -p $T
cp -r $WT/src $WT/stubs $T/
while read -r p; do [ -z "$p" ] && continue
  if [ -f $T/src/pending/java/$p ]; then mkdir -p $(dirname $T/src/main/java/$p); mv $T/src/pending/java/$p $T/src/main/java/$p; fi
done < <(cat /work/coord/scc-list.txt /work/coord/extra-$NAME.txt 2>/dev/null)
for py in /work/coord/scc-patches/*.py; do [ -f "$py" ] && (cd $T && python3 $py) ; done
# sources: list + changed files
{ while read -r p; do [ -n "$p" ] && echo $T/src/main/java/$p; done < <(cat /work/coord/scc-list.txt /work/coord/extra-$NAME.txt 2>/dev/null)
  (cd $T/src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | while read f; do cmp -s $f $B/src/main/java/$f || echo $T/src/main/java/$f; done)
  (cd $T/stubs && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | while read f; do cmp -s $f $B/stubs/$f || echo $T/stubs/$f; done)
} | sort -u | while read f; do [ -f "$f" ] && echo $f; done > $T/sources.txt
# resources changed: regenerate R for the project packages
if ! diff -rq $T/src/main/res $B/src/main/res >/dev/null || ! cmp -s $T/src/main/AndroidManifest.xml $B/src/main/AndroidManifest.xml; then
  mkdir -p $T/gen $T/r
  java /work/main/tools/GenerateR.java $T/src/main/AndroidManifest.xml $T/src/main/res /work/main/android-libs/target/aar-res $T/gen $T/r $T/src/main/assets $(grep -o '<r.packages>[^<]*' /work/main/app/pom.xml | cut -d'>' -f2) > $T/genr.log 2>&1
  for pk in $(grep -o '<r.packages>[^<]*' /work/main/app/pom.xml | cut -d'>' -f2 | tr ':' ' '); do f=$T/gen/$(echo $pk | tr . /)/R.java; [ -f $f ] && echo $f >> $T/sources.txt; done
fi
CP=$B/classes:$(cat /work/coord/cp-deps.txt)
KC=$M/org/jetbrains/kotlin/kotlin-compiler/2.1.0/kotlin-compiler-2.1.0.jar:$M/org/jetbrains/kotlin/kotlin-stdlib/2.1.0/kotlin-stdlib-2.1.0.jar:$M/org/jetbrains/kotlin/kotlin-script-runtime/2.1.0/kotlin-script-runtime-2.1.0.jar:$M/org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$M/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.6.4/kotlinx-coroutines-core-jvm-1.6.4.jar:$M/org/jetbrains/annotations/13.0/annotations-13.0.jar
mkdir -p $T/kout $T/jout
java -Xmx3g -cp $KC org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -nowarn \
  -Xplugin=$M/org/jetbrains/kotlin/kotlin-serialization-compiler-plugin/2.1.0/kotlin-serialization-compiler-plugin-2.1.0.jar \
  -Xplugin=/work/main/app/target/plugins/compose-compiler.jar -Xplugin=/work/main/app/target/plugins/parcelize-compiler.jar \
  -Xfriend-paths=$B/classes -cp $CP -d $T/kout $(cat $T/sources.txt) > $T/kotlin.log 2>&1
KRC=$?
if [ $KRC = 0 ]; then
  grep '\.java$' $T/sources.txt > $T/javasrc.txt
  if [ -s $T/javasrc.txt ]; then javac -nowarn -proc:none -Xmaxerrs 5000 -encoding UTF-8 -d $T/jout -cp $T/kout:$CP @$T/javasrc.txt > $T/javac.log 2>&1; fi
fi
cat $T/kotlin.log $T/javac.log 2>/dev/null | grep -E ': error: |error:' | sed "s#$T/##" > /work/coord/errors-$NAME.txt
echo "kotlin rc=$KRC sources=$(wc -l < $T/sources.txt) errors=$(wc -l < /work/coord/errors-$NAME.txt)"
grep -oE '^src/main/java/[^:]+' /work/coord/errors-$NAME.txt | sort | uniq -c | sort -rn | head -40
