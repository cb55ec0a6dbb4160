#!/usr/bin/env python3
"""Upkeep of the build's list of files left out (pom.xml, <excludes> of maven-compiler-plugin).

Run from the project root after `mvn generate-sources` (which makes R and unpacks the AARs):
    python3 build/exclusions.py
It compiles as the build does (javac -implicit:none, src/main/java and each stubs/* folder on the
source path), starting from no exclusions, and leaves out each first-commit file that fails, until the
rest compiles; then writes the list, and the stubs/* source folders, into pom.xml, and declares the compiled
activities, services and receivers in src/main/AndroidManifest.xml. Errors in stubs/ are printed and must be mended.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src/main/java')
os.chdir(ROOT)
cpfile = os.path.join(tempfile.mkdtemp(), 'cp.txt')
subprocess.run(['mvn', '-q', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpfile], check=True)
cp = 'target/classes:' + open(cpfile).read().strip()
stubs = sorted(os.path.join('stubs', d) for d in os.listdir('stubs')) if os.path.isdir('stubs') else []
gen = 'target/generated-sources/r'
roots = [SRC] + stubs + [gen]

def files(root):
    return [os.path.join(dp, f) for dp, _, fs in os.walk(root) for f in fs if f.endswith('.java')]

main = sorted(os.path.relpath(f, SRC) for f in files(SRC))
other = [f for r in roots[1:] for f in files(r)]
_texts = {}


def text(f):
    if f not in _texts:
        _texts[f] = open(os.path.join(SRC, f), encoding='utf-8').read()
    return _texts[f]


excluded = set()
for round_ in range(60):
    todo = [os.path.join(SRC, f) for f in main if f not in excluded] + other
    out = tempfile.mkdtemp()
    argf = os.path.join(out, 'args')
    open(argf, 'w').write('\n'.join(todo))
    r = subprocess.run(['javac', '-implicit:none', '-nowarn', '-proc:none', '-encoding', 'UTF-8', '-Xmaxerrs', '100000',
                        '-d', out, '-cp', cp, '-sourcepath', ':'.join(roots), '@' + argf], capture_output=True, text=True)
    bad = set(re.findall(r'^(\S+\.java):\d+: error', r.stderr, re.M))
    if not bad:
        break
    new = set()
    for b in bad:
        b = os.path.relpath(os.path.abspath(b), SRC)
        if b.startswith('..'):
            print('error outside src/main/java:', b, file=sys.stderr)
            continue
        if b not in excluded:
            new.add(b)
        else:  # a left-out file whose signatures fail: leave out the files that name it, or that
            # name a left-out file naming it (javac reads the signatures of both)
            names, seen = {os.path.basename(b)[:-5]}, set()
            while names and not new:
                pat = re.compile(r'\b(%s)\b' % '|'.join(map(re.escape, names)))
                seen |= names
                names = set()
                for f in main:
                    if pat.search(text(f)):
                        if f not in excluded:
                            new.add(f)
                        elif os.path.basename(f)[:-5] not in seen:
                            names.add(os.path.basename(f)[:-5])
    if not new:
        print(r.stderr[-5000:], file=sys.stderr)
        sys.exit('cannot reach a compiling set')
    excluded |= new
    print('round %d: %d left out' % (round_, len(excluded)), file=sys.stderr)

pom = open('pom.xml').read()
smarker = '<!-- STUB ROOTS: one folder of stubs/ for each outside package (README: "Stand-ins and replacements") -->'
slines = ''.join('\n                <source>%s</source>' % d for d in stubs)
pom = re.sub(re.escape(smarker) + r'(\s*<source>stubs/[^<]*</source>)*', lambda m: smarker + slines, pom)
marker = '<!-- NOT COMPILED: the first commit\'s files that do not compile yet (README: "What is left out") -->'
lines = ''.join('\n            <exclude>%s</exclude>' % f for f in sorted(excluded))
pom = re.sub(re.escape(marker) + r'(\s*<exclude>[^<]*</exclude>)*', lambda m: marker + lines, pom)
open('pom.xml', 'w').write(pom)

# The manifest declares each activity, service and receiver of the compiled set that it does not
# declare by hand (between the GENERATED line and </application>).
BASES = {'activity': {'android.app.Activity', 'androidx.appcompat.app.AppCompatActivity', 'androidx.fragment.app.FragmentActivity',
                      'android.app.ListActivity', 'android.app.TabActivity', 'android.preference.PreferenceActivity'},
         'service': {'android.app.Service', 'android.app.IntentService', 'androidx.core.app.JobIntentService', 'android.app.job.JobService'},
         'receiver': {'android.content.BroadcastReceiver'}}
decl = {}
for f in [os.path.join(SRC, m) for m in main if m not in excluded] + other:
    src = open(f, encoding='utf-8').read()
    pkg = re.search(r'^package\s+([\w.]+);', src, re.M)
    cls = re.search(r'^public\s+((?:abstract\s+|final\s+)*)class\s+(\w+)(?:<[^{]*?>)?\s+extends\s+([\w.]+)', src, re.M)
    if pkg and cls:
        imports = dict((i.split('.')[-1], i) for i in re.findall(r'^import\s+([\w.]+);', src, re.M))
        sup = cls.group(3)
        if '.' not in sup:
            sup = imports.get(sup, 'android.app.' + sup if sup in ('Activity', 'Service', 'IntentService', 'ListActivity', 'TabActivity') else
                              'android.content.' + sup if sup == 'BroadcastReceiver' else pkg.group(1) + '.' + sup)
        decl[pkg.group(1) + '.' + cls.group(2)] = (sup, 'abstract' in cls.group(1), f.startswith(SRC))


def kind(name, depth=0):
    for k, bases in BASES.items():
        if name in bases:
            return k
    return kind(decl[name][0], depth + 1) if name in decl and depth < 20 else None


manifest = open('src/main/AndroidManifest.xml').read()
gmarker = '<!-- GENERATED: the other activities, services and receivers of the compiled set (build/exclusions.py) -->'
head = manifest.split(gmarker)[0]
comps = ''.join('\n        <%s android:name="%s" />' % (kind(n), n) for n in sorted(decl)
                if decl[n][2] and not decl[n][1] and kind(n) and 'android:name="%s"' % n not in head
                and 'android:name=".%s"' % n[len('com.britevio.eccalc.ichat.'):] not in head)
manifest = re.sub(re.escape(gmarker) + r'.*?(\n    </application>)', lambda m: gmarker + comps + m.group(1), manifest, flags=re.S)
open('src/main/AndroidManifest.xml', 'w').write(manifest)
print('%d of %d files left out' % (len(excluded), len(main)))
