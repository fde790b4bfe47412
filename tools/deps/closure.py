#!/usr/bin/env python3
"""Flat dependency closure for Android (AAR) artifacts, computed with Maven only as a downloader.

Usage: python3 closure.py            -> writes main-deps.xml, test-deps.xml, closure-report.txt here
Loop: fetch POM + Gradle .module of every known g:a:v (scratch pom in /tmp, <type>pom|module</type>,
exclusions *:*, `mvn dependency:resolve`), map Kotlin-multiplatform roots to their -android/-jvm
variant (from .module), read compile/runtime deps of the POM (parent/properties/depMgmt honoured),
keep the HIGHEST version of each g:a reachable from the seeds, repeat until nothing new is needed.
Type = which file (.aar or .jar) actually downloads.
"""
import json, os, re, subprocess, sys, xml.etree.ElementTree as ET

REPO = os.path.expanduser('~/.m2/repository')
HERE = os.path.dirname(os.path.abspath(__file__))
WORK = '/tmp/deps-closure'

MAIN = """
androidx.compose.ui:ui:1.7.6 androidx.compose.ui:ui-graphics:1.7.6 androidx.compose.ui:ui-text:1.7.6
androidx.compose.ui:ui-unit:1.7.6 androidx.compose.ui:ui-tooling-preview:1.7.6
androidx.compose.runtime:runtime:1.7.6 androidx.compose.foundation:foundation:1.7.6
androidx.compose.foundation:foundation-layout:1.7.6 androidx.compose.animation:animation:1.7.6
androidx.compose.material:material:1.7.6 androidx.compose.material3:material3:1.3.1
androidx.activity:activity:1.9.3 androidx.activity:activity-ktx:1.9.3 androidx.activity:activity-compose:1.9.3
androidx.appcompat:appcompat:1.7.0 androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1
androidx.fragment:fragment:1.8.5 androidx.fragment:fragment-ktx:1.8.5 androidx.recyclerview:recyclerview:1.3.2
androidx.lifecycle:lifecycle-runtime:2.8.7 androidx.lifecycle:lifecycle-runtime-ktx:2.8.7
androidx.lifecycle:lifecycle-viewmodel:2.8.7 androidx.lifecycle:lifecycle-viewmodel-ktx:2.8.7
androidx.lifecycle:lifecycle-livedata:2.8.7 androidx.lifecycle:lifecycle-livedata-ktx:2.8.7
androidx.lifecycle:lifecycle-process:2.8.7 androidx.lifecycle:lifecycle-common-java8:2.8.7
androidx.lifecycle:lifecycle-runtime-compose:2.8.7 androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7
com.google.android.material:material:1.12.0
androidx.media3:media3-common:1.4.1 androidx.media3:media3-exoplayer:1.4.1 androidx.media3:media3-datasource:1.4.1
androidx.media3:media3-ui:1.4.1 androidx.media3:media3-session:1.4.1
androidx.savedstate:savedstate:1.2.1 androidx.collection:collection:1.4.4 androidx.preference:preference:1.2.1
androidx.browser:browser:1.8.0 androidx.constraintlayout:constraintlayout:2.1.4
androidx.swiperefreshlayout:swiperefreshlayout:1.1.0 androidx.viewpager2:viewpager2:1.1.0
androidx.room:room-runtime:2.6.1 androidx.room:room-ktx:2.6.1
org.jetbrains.kotlinx:kotlinx-coroutines-core:1.8.1 org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1
org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3 org.jetbrains.kotlin:kotlin-stdlib:2.1.0
com.android.support:support-v4:28.0.0 com.android.support:appcompat-v7:28.0.0 com.android.support:recyclerview-v7:28.0.0
io.reactivex.rxjava3:rxjava:3.1.9 io.reactivex.rxjava3:rxandroid:3.0.2 io.reactivex:rxjava:1.3.8 io.reactivex:rxandroid:1.2.1
io.reactivex.rxjava2:rxjava:2.2.21 io.reactivex.rxjava2:rxandroid:2.1.1 com.jakewharton.rxbinding4:rxbinding:4.0.0
com.jakewharton.rxbinding:rxbinding:1.0.1 com.trello:rxlifecycle:0.6.1
com.squareup.retrofit2:retrofit:2.11.0 com.squareup.retrofit2:converter-gson:2.11.0 com.squareup.retrofit2:adapter-rxjava3:2.11.0
com.squareup.okhttp3:okhttp:4.12.0 com.squareup.okhttp3:logging-interceptor:4.12.0 com.google.code.gson:gson:2.11.0
com.google.dagger:dagger:2.52 com.google.dagger:hilt-android:2.52 com.jakewharton:butterknife:10.2.3
com.squareup:otto:1.3.8 com.android.volley:volley:1.2.1 se.emilsjolander:stickylistheaders:2.7.0
com.squareup.picasso:picasso:2.71828 io.coil-kt:coil:2.7.0 io.coil-kt:coil-compose:2.7.0 com.nispok:snackbar:2.11.0
net.hockeyapp.android:HockeySDK:5.2.0 com.microsoft.appcenter:appcenter-crashes:4.4.5
com.google.firebase:firebase-messaging:24.0.1 com.google.firebase:firebase-analytics:22.1.0
com.google.android.gms:play-services-base:18.5.0 com.google.android.gms:play-services-auth:20.7.0
javax.inject:javax.inject:1
""".split()
TEST = """
org.robolectric:robolectric:4.18.1 androidx.test:monitor:1.8.0 androidx.test:core:1.7.0 androidx.test:runner:1.7.0
androidx.test.ext:junit:1.3.0 androidx.test.espresso:espresso-core:3.7.0 androidx.compose.ui:ui-test-junit4-android:1.7.6
junit:junit:4.13.2
""".split()
# left to Maven's own transitive resolution (only their AAR deps are flattened)
TRANSITIVE_OK = {('org.robolectric', 'robolectric'), ('junit', 'junit')}
SKIP = {('org.jetbrains.kotlin', 'kotlin-stdlib-common'), ('androidx.compose.ui', 'ui-test-manifest')}
# versions the registry here does not serve -> nearest served one (reported in README)
OVERRIDE = {('com.google.firebase', 'firebase-installations'): '18.0.0'}
MISSING = set()  # g:a:v whose POM the registry does not serve


def vkey(v):
    """Approximation of Maven's ComparableVersion: numbers (trailing zeros trimmed), then qualifier."""
    toks = re.findall(r'\d+|[a-zA-Z]+', v)
    nums = []
    while toks and toks[0].isdigit():
        nums.append(int(toks.pop(0)))
    while nums and nums[-1] == 0:
        nums.pop()
    rank = {'alpha': -5, 'a': -5, 'beta': -4, 'b': -4, 'milestone': -3, 'm': -3, 'rc': -2, 'cr': -2,
            'snapshot': -1, 'final': 0, 'ga': 0, 'release': 0}
    q = tuple((0, int(x), '') if x.isdigit() else (rank[x.lower()], 0, '') if x.lower() in rank
              else (1, 0, x.lower()) for x in toks) or ((0, 0, ''),)
    return (nums, q)


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def fetch(gavs, ext):
    """Download g:a:v.ext for each; missing ones are simply left absent."""
    gavs = [x for x in gavs if not os.path.exists(path(*x, ext))]
    if not gavs:
        return
    os.makedirs(WORK, exist_ok=True)
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>{ext}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   f'</exclusion></exclusions></dependency>' for g, a, v in gavs)
    pom = os.path.join(WORK, f'fetch-{ext}.xml')
    with open(pom, 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                f'<groupId>tmp</groupId><artifactId>fetch</artifactId><version>1</version>'
                f'<packaging>pom</packaging><dependencies>{deps}</dependencies></project>')
    r = subprocess.run(['mvn', '-B', '-f', pom, 'dependency:resolve'], capture_output=True, text=True)
    print(f'  fetched {len(gavs)} .{ext}: rc={r.returncode}', file=sys.stderr)


NS = '{http://maven.apache.org/POM/4.0.0}'


def t(el, name, default=None):
    if el is None:
        return default
    x = el.find(NS + name)
    if x is None:
        x = el.find(name)
    return x.text.strip() if x is not None and x.text else default


def children(el, *names):
    for n in names:
        if el is None:
            return []
        el = el.find(NS + n) if el.find(NS + n) is not None else el.find(n)
    return [] if el is None else list(el)


class Missing(Exception):
    pass


_pom_cache = {}
CONSTRAINTS = {}
GA_VAR = {}  # (g,a) -> platform variant, learnt from any version's .module


def model(g, a, v):
    """(props, depMgmt{(g,a):v}, deps[list], packaging) of an effective-ish POM."""
    key = (g, a, v)
    if key in _pom_cache:
        return _pom_cache[key]
    p = path(g, a, v, 'pom')
    if not os.path.exists(p):
        raise Missing(key)
    root = ET.parse(p).getroot()
    props, mgmt, deps = {}, {}, []
    par = root.find(NS + 'parent') if root.find(NS + 'parent') is not None else root.find('parent')
    if par is not None:
        pp, pm, pd, _ = model(t(par, 'groupId'), t(par, 'artifactId'), t(par, 'version'))
        props.update(pp); mgmt.update(pm); deps.extend(pd)
    props.update({'project.groupId': g, 'project.artifactId': a, 'project.version': v, 'pom.version': v,
                  'version': v, 'groupId': g, 'project.parent.version': t(par, 'version', v)})
    for e in children(root, 'properties'):
        props[e.tag.replace(NS, '')] = (e.text or '').strip()

    def sub(s):
        for _ in range(5):
            if s and '${' in s:
                s = re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s)
        return s
    for d in children(root, 'dependencyManagement', 'dependencies'):
        dg, da, dv = sub(t(d, 'groupId')), sub(t(d, 'artifactId')), sub(t(d, 'version'))
        if t(d, 'scope') == 'import':
            _, im, _, _ = model(dg, da, dv)
            for k, x in im.items():
                mgmt.setdefault(k, x)
        else:
            mgmt[(dg, da)] = dv
    for d in children(root, 'dependencies'):
        dg, da = sub(t(d, 'groupId')), sub(t(d, 'artifactId'))
        deps.append(dict(g=dg, a=da, v=sub(t(d, 'version')), scope=t(d, 'scope', 'compile'),
                         optional=t(d, 'optional', 'false') == 'true', type=t(d, 'type', 'jar'),
                         classifier=t(d, 'classifier')))
    for d in deps:
        if not d['v']:
            d['v'] = mgmt.get((d['g'], d['a']))
    own = {}
    if 'published-with-gradle-metadata' in open(p).read():
        for d in children(root, 'dependencyManagement', 'dependencies'):
            if t(d, 'version'):
                ck, cv = (sub(t(d, 'groupId')), sub(t(d, 'artifactId'))), clean_version(sub(t(d, 'version')))
                if ck not in own or vkey(cv) > vkey(own[ck]):
                    own[ck] = cv
    CONSTRAINTS[key] = own
    res = (props, mgmt, deps, sub(t(root, 'packaging', 'jar')))
    _pom_cache[key] = res
    return res


def clean_version(v):
    v = v.strip()
    m = re.match(r'^[\[(]([^,\])]*)', v)
    if m:
        v = m.group(1).strip() or re.findall(r'[\d][^,\])]*', v)[0]
    return v


_variant = {}


def variant(g, a, v):
    """KMP root -> (g, a-android|a-jvm). None if not KMP. Raises Missing if .module not fetched yet."""
    key = (g, a, v)
    if key in _variant:
        return _variant[key]
    mp = path(g, a, v, 'module')
    res = None
    if os.path.exists(mp):
        mod = json.load(open(mp))
        best = None
        for var in mod.get('variants', []):
            pt = var.get('attributes', {}).get('org.jetbrains.kotlin.platform.type')
            rank = {'androidJvm': 2, 'jvm': 1}.get(pt, 0)
            if 'available-at' in var and rank and (best is None or rank > best[0]):
                best = (rank, var['available-at'])
        if best:
            res = (best[1]['group'], best[1]['module'])
            GA_VAR[(g, a)] = res
    if res is None:
        res = GA_VAR.get((g, a))
    _variant[key] = res
    return res


def closure(seeds, fixed=None):
    """Return {(g,a): version} of everything reachable, highest version wins; fixed versions pinned."""
    fixed = fixed or {}
    while True:
        need_pom, need_mod = set(), set()
        ver = {}
        for s in seeds:
            g, a, v = s.split(':')
            ver[(g, a)] = v
        edges_from = {}
        changed = True
        while changed:
            changed = False
            for (g, a), v in list(ver.items()):
                if (g, a, v) in edges_from:
                    continue
                if not os.path.exists(path(g, a, v, 'module')) and (g, a, v) not in _variant:
                    need_mod.add((g, a, v))
                if not os.path.exists(path(g, a, v, 'pom')):
                    if (g, a, v) not in MISSING:
                        need_pom.add((g, a, v))
                    edges_from[(g, a, v)] = []; continue
                try:
                    _, mgmt, deps, _ = model(g, a, v)
                except Missing as m:
                    if m.args[0] not in MISSING:
                        need_pom.add(m.args[0])
                    edges_from[(g, a, v)] = []; continue
                out = []
                for d in deps:
                    if d['scope'] not in ('compile', 'runtime') or d['optional'] or not d['v']:
                        continue
                    out.append((d['g'], d['a'], clean_version(d['v'])))
                edges_from[(g, a, v)] = out
                for dg, da, dv in out:
                    k = (dg, da)
                    if k in SKIP:
                        continue
                    if k in fixed:
                        dv = fixed[k]
                    if GA_VAR.get(k) in fixed:
                        dv = fixed[GA_VAR[k]]
                    if k not in ver or vkey(dv) > vkey(ver[k]):
                        ver[k] = dv; changed = True
            # map KMP roots to their platform variant
            for (g, a), v in list(ver.items()):
                var = variant(g, a, v) if os.path.exists(path(g, a, v, 'module')) else GA_VAR.get((g, a))
                if var:
                    del ver[(g, a)]
                    if var not in ver or vkey(v) > vkey(ver[var]):
                        ver[var] = v
                    changed = True
            # Gradle constraints (dependencyManagement of Gradle-published POMs) align present siblings
            for (g, a), v in list(ver.items()):
                for (cg, ca), cv in CONSTRAINTS.get((g, a, v), {}).items():
                    ck = GA_VAR.get((cg, ca), (cg, ca))
                    if ck in ver and ck not in fixed and ck not in OVERRIDE and ck[0] != 'com.android.support' \
                            and vkey(cv) > vkey(ver[ck]):
                        ver[ck] = cv; changed = True
            co = [v for k, v in ver.items() if k[0] == 'org.jetbrains.kotlinx' and k[1].startswith('kotlinx-coroutines-')]
            for k in list(ver):  # kotlinx-coroutines family aligned (its Gradle BOM does this)
                if k[0] == 'org.jetbrains.kotlinx' and k[1].startswith('kotlinx-coroutines-') and k not in fixed \
                        and ver[k] != max(co, key=vkey):
                    ver[k] = max(co, key=vkey); changed = True
            for k in ver:
                if k[0] == 'com.android.support' and ver[k] != '28.0.0':
                    ver[k] = '28.0.0'; changed = True  # legacy support library aligned at 28.0.0
                if k in OVERRIDE and ver[k] != OVERRIDE[k]:
                    ver[k] = OVERRIDE[k]; changed = True
                if k in fixed and ver[k] != fixed[k]:
                    ver[k] = fixed[k]; changed = True
        # superseded versions may have been followed: recompute reachability with chosen versions only
        reach, stack = {}, []
        for s in seeds:
            g, a, v = s.split(':')
            k = variant(g, a, v) or (g, a)
            stack.append(k)
        while stack:
            k = stack.pop()
            if k in reach or k not in ver:
                continue
            reach[k] = ver[k]
            for dg, da, dv in edges_from.get((k[0], k[1], ver[k]), []):
                kk = variant(dg, da, dv) if (dg, da) not in ver else (dg, da)
                stack.append(kk or (dg, da))
        if not need_pom and not need_mod:
            return reach
        if need_pom:
            fetch(sorted(need_pom), 'pom')
        fetch(sorted(need_mod), 'module')
        for x in need_mod:
            _variant.pop(x, None)
        # anything still missing after a fetch attempt: mark so we don't loop forever
        for x in need_mod:
            if not os.path.exists(path(*x, 'module')):
                _variant[x] = None
        for x in need_pom:
            if not os.path.exists(path(*x, 'pom')):
                print('  MISSING POM', ':'.join(x), file=sys.stderr)
                MISSING.add(x)


def post(ver):
    """Domain rules: stdlib jdk7/8 at 2.1.0, one listenablefuture."""
    for k in list(ver):
        if k[0] == 'org.jetbrains.kotlin' and k[1] in ('kotlin-stdlib-jdk7', 'kotlin-stdlib-jdk8'):
            ver[k] = '2.1.0'
    lf = ('com.google.guava', 'listenablefuture')
    if lf in ver and ('com.google.guava', 'guava') in ver:
        ver[lf] = '9999.0-empty-to-avoid-conflict-with-guava'
    elif lf in ver:
        ver[lf] = '1.0'
    return ver


def types(ver):
    """Real type: try aar where POM says aar, else jar; fall back to the other."""
    want = {}
    for (g, a), v in ver.items():
        try:
            pk = model(g, a, v)[3]
        except Missing:
            pk = 'jar'
        want[(g, a)] = 'aar' if pk == 'aar' else 'jar'
    for ext in ('aar', 'jar'):
        fetch([(g, a, v) for (g, a), v in ver.items() if want[(g, a)] == ext], ext)
    for (g, a), v in ver.items():
        if not os.path.exists(path(g, a, v, want[(g, a)])):
            other = 'jar' if want[(g, a)] == 'aar' else 'aar'
            fetch([(g, a, v)], other)
            want[(g, a)] = other if os.path.exists(path(g, a, v, other)) else None
    return want


def xml(ver, typ, transitive_ok=(), extra_excl=None):
    out = []
    for (g, a) in sorted(ver):
        v, ty = ver[(g, a)], typ[(g, a)]
        tline = f'\n      <type>{ty}</type>' if ty == 'aar' else ''
        if (g, a) in transitive_ok:
            ex = ''.join(f'\n        <exclusion><groupId>{eg}</groupId><artifactId>{ea}</artifactId></exclusion>'
                         for eg, ea in sorted((extra_excl or {}).get((g, a), [])))
            excl = f'\n      <exclusions>{ex}\n      </exclusions>' if ex else ''
        else:
            excl = ('\n      <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                    '</exclusion></exclusions>')
        out.append(f'    <dependency>\n      <groupId>{g}</groupId>\n      <artifactId>{a}</artifactId>\n'
                   f'      <version>{v}</version>{tline}{excl}\n    </dependency>')
    return '\n'.join(out) + '\n'


def main():
    report = []
    flat_test = [x for x in TEST if tuple(x.split(':')[:2]) not in TRANSITIVE_OK]
    # one version per artifact across main + (flat) test side, highest wins
    unified = closure(MAIN + flat_test)
    base = closure(MAIN)
    main_ver = post(closure(MAIN, fixed=unified))
    for k, v in main_ver.items():
        if k in base and v != base[k] and k[1] not in ('kotlin-stdlib-jdk7', 'kotlin-stdlib-jdk8'):
            report.append(f'main {k[0]}:{k[1]} raised {base[k]} -> {v} because the test side needs it')
    test_ver = {k: v for k, v in post(closure(MAIN + flat_test, fixed=main_ver)).items() if k not in main_ver}
    # Maven-transitive roots (robolectric, junit): flatten only their AAR / androidx subtree
    excl = {}
    for root in [x for x in TEST if tuple(x.split(':')[:2]) in TRANSITIVE_OK]:
        g, a, v = root.split(':')
        sub = closure([root], fixed={**main_ver, **test_ver})
        test_ver[(g, a)] = v
        for k, kv in sub.items():
            if k == (g, a):
                continue
            if k[0].startswith('androidx.') or model(k[0], k[1], kv)[3] == 'aar':
                excl.setdefault((g, a), set()).add(k)
                if k not in main_ver:
                    test_ver.setdefault(k, kv)
        for k, kv in closure([root]).items():
            if k in main_ver and k not in excl.get((g, a), ()) and vkey(kv) > vkey(main_ver[k]):
                report.append(f'NOTE {root} brings {k[0]}:{k[1]}:{kv} transitively; main declares '
                              f'{main_ver[k]}, which Maven nearest-wins will use')
    ok = True
    for name, ver in (('main', main_ver), ('test', test_ver)):
        typ = types(ver)
        for k in [k for k, x in typ.items() if x is None]:
            report.append(f'FAILED to download {name} {k[0]}:{k[1]}:{ver[k]}'); del ver[k]; ok = False
        with open(os.path.join(HERE, f'{name}-deps.xml'), 'w') as f:
            f.write(xml(ver, typ, TRANSITIVE_OK if name == 'test' else (), excl))
        report.append(f'{name}: {len(ver)} artifacts ({sum(1 for k in ver if typ[k] == "aar")} aar)')
    open(os.path.join(WORK, 'report.txt'), 'w').write('\n'.join(report) + '\n')
    print('\n'.join(report))


if __name__ == '__main__':
    main()
