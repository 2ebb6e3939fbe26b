"""Renumbers the resource types in an aapt package so that they carry the ids that R.java names.

Debian's aapt always gives attr the first type id, even when the app has no attr, while R.java
was made with drawable first. This puts the named types first, in the given order, and the rest
after them: it reorders the package's type name pool, renumbers the type chunks and rewrites
every reference to this package in resources.arsc and the compiled manifest.

Usage: keep_type_ids.py resources.ap_ drawable string style
"""
import struct
import sys
import zipfile

RES_TABLE_PACKAGE = 0x0200
RES_TABLE_TYPE = 0x0201
RES_TABLE_TYPE_SPEC = 0x0202
TYPE_REFERENCE = 0x01


def read_pool(data, start):
    """Returns the strings of a UTF-8 string pool with no styles, as raw encoded entries."""
    _, header, size, count, styles, flags, strings_start, _ = struct.unpack_from(
        '<HHIIIIII', data, start)
    if styles or not flags & 0x100:
        raise ValueError('type name pool is not plain UTF-8')
    offsets = struct.unpack_from('<%dI' % count, data, start + header)
    base = start + strings_start
    entries = []
    for offset in offsets:
        end = data.index(b'\0', base + offset + 2) + 1
        entries.append(bytes(data[base + offset:end]))
    return size, entries


def write_pool(data, start, size, entries):
    _, header, _, count, _, flags, strings_start, _ = struct.unpack_from('<HHIIIIII', data, start)
    offset = 0
    body = b''
    for index, entry in enumerate(entries):
        struct.pack_into('<I', data, start + header + 4 * index, offset)
        body += entry
        offset += len(entry)
    base = start + strings_start
    data[base:start + size] = body.ljust(start + size - base, b'\0')


def remap_references(data, mapping):
    """Rewrites each Res_value that references this package (size 8, type reference, 0x7f)."""
    index = 0
    while True:
        index = data.find(b'\x08\x00\x00' + bytes([TYPE_REFERENCE]), index)
        if index < 0 or index + 8 > len(data):
            return
        if data[index + 7] == 0x7f and data[index + 6] in mapping:
            data[index + 6] = mapping[data[index + 6]]
        index += 4


def fix_table(data, wanted):
    package = struct.unpack_from('<HHI', data, 0)[1]
    while struct.unpack_from('<H', data, package)[0] != RES_TABLE_PACKAGE:
        package += struct.unpack_from('<HHI', data, package)[2]
    _, header, size = struct.unpack_from('<HHI', data, package)
    type_strings = struct.unpack_from('<I', data, package + 268)[0]
    pool_size, names = read_pool(data, package + type_strings)
    decoded = [entry[2:-1].decode() for entry in names]
    order = [name for name in wanted if name in decoded]
    order += [name for name in decoded if name not in order]
    mapping = {decoded.index(name) + 1: order.index(name) + 1 for name in decoded}
    write_pool(data, package + type_strings, pool_size,
               [names[decoded.index(name)] for name in order])
    chunk = package + header
    while chunk < package + size:
        kind, _, length = struct.unpack_from('<HHI', data, chunk)
        if kind in (RES_TABLE_TYPE, RES_TABLE_TYPE_SPEC):
            data[chunk + 8] = mapping[data[chunk + 8]]
        chunk += length
    remap_references(data, mapping)
    return mapping


def main(path, wanted):
    with zipfile.ZipFile(path) as source:
        items = [(info, source.read(info.filename)) for info in source.infolist()]
    table = bytearray(dict((i.filename, d) for i, d in items)['resources.arsc'])
    mapping = fix_table(table, wanted)
    with zipfile.ZipFile(path, 'w') as target:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = bytes(table)
            elif info.filename == 'AndroidManifest.xml':
                manifest = bytearray(data)
                remap_references(manifest, mapping)
                data = bytes(manifest)
            target.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2:])
