#!/usr/bin/env python3
"""Writes values/public.xml into a copy of res/ so that aapt gives each resource that res/ defines
the id that the first commit's R.java holds. Usage: public.py R.java res-dir"""
import os, re, sys
import xml.etree.ElementTree as ET

rjava, res = sys.argv[1], sys.argv[2]
ids, cur = {}, None
for line in open(rjava, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        cur = m.group(1)
        continue
    m = re.search(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;', line)
    if m and cur != 'styleable':
        ids.setdefault(cur, {})[m.group(1)] = int(m.group(2), 0)

defined = {}  # (type, name) -> name as res/ spells it
def add(t, name):
    defined[(t, name)] = name
TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'integer': 'integer', 'style': 'style',
        'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'attr': 'attr', 'bool': 'bool'}
declared_ids, used_ids = set(), set()
for d in sorted(os.listdir(res)):
    t = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        p = os.path.join(res, d, f)
        if t != 'values':
            add(t, f.split('.')[0])
        if not f.endswith('.xml'):
            continue
        text = open(p, encoding='utf-8').read()
        used_ids.update(re.findall(r'@\+id/(\w+)', text))
        if t == 'values':
            for el in ET.fromstring(text):
                if el.tag in TAGS:
                    add(TAGS[el.tag], el.get('name'))
                elif el.tag == 'item' and el.get('type'):
                    add(el.get('type'), el.get('name'))
                    if el.get('type') == 'id':
                        declared_ids.add(el.get('name'))
                elif el.tag == 'declare-styleable':
                    for a in el.iter('attr'):
                        if ':' not in a.get('name'):
                            add('attr', a.get('name'))
for i in used_ids:
    add('id', i)

out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for i in sorted(used_ids - declared_ids):
    out.append('  <item type="id" name="%s"/>' % i)
missing = []
for (t, name) in sorted(defined):
    v = ids.get(t, {}).get(name.replace('.', '_'))
    if v is None:
        missing.append('%s/%s' % (t, name))
    else:
        out.append('  <public type="%s" name="%s" id="0x%08x"/>' % (t, name, v))
out.append('</resources>')
if missing:
    sys.exit('public.py: not in R.java: ' + ', '.join(missing))
with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('\n'.join(out) + '\n')
