/* Section compression: one item per section of 4096 block ids. */

#define SECTION_BLOCKS 4096

/* (value, length) pairs from runs[s * 8192]; pair count in runCounts[s]. */
__kernel void rle_compress_section(__global const int* blocks, __global int* runs,
                                   __global int* runCounts, int numSections) {
    int s = get_global_id(0);
    if (s >= numSections) return;

    __global const int* in = blocks + s * SECTION_BLOCKS;
    __global int* out = runs + s * SECTION_BLOCKS * 2;
    int count = 0;
    int value = in[0];
    int length = 1;
    for (int i = 1; i < SECTION_BLOCKS; i++) {
        if (in[i] == value) {
            length++;
        } else {
            out[count * 2] = value;
            out[count * 2 + 1] = length;
            count++;
            value = in[i];
            length = 1;
        }
    }
    out[count * 2] = value;
    out[count * 2 + 1] = length;
    runCounts[s] = count + 1;
}

/* Inverse of rle_compress_section; never writes past the section. */
__kernel void rle_decompress_section(__global const int* runs, __global const int* runCounts,
                                     __global int* blocks, int numSections) {
    int s = get_global_id(0);
    if (s >= numSections) return;

    __global const int* in = runs + s * SECTION_BLOCKS * 2;
    __global int* out = blocks + s * SECTION_BLOCKS;
    int pos = 0;
    for (int r = 0; r < runCounts[s] && pos < SECTION_BLOCKS; r++) {
        int value = in[r * 2];
        int end = min(pos + in[r * 2 + 1], SECTION_BLOCKS);
        for (; pos < end; pos++) out[pos] = value;
    }
}

/* Distinct ids in first-seen order from palette[s * 4096], their number in paletteSizes[s],
   and indices[s * 4096 + i] = palette index of block i. */
__kernel void compute_palette(__global const int* blocks, __global int* palette,
                              __global int* paletteSizes, __global int* indices, int numSections) {
    int s = get_global_id(0);
    if (s >= numSections) return;

    __global const int* in = blocks + s * SECTION_BLOCKS;
    __global int* pal = palette + s * SECTION_BLOCKS;
    __global int* idx = indices + s * SECTION_BLOCKS;
    int size = 0;
    for (int i = 0; i < SECTION_BLOCKS; i++) {
        int id = in[i];
        int p = 0;
        while (p < size && pal[p] != id) p++;
        if (p == size) pal[size++] = id;
        idx[i] = p;
    }
    paletteSizes[s] = size;
}
