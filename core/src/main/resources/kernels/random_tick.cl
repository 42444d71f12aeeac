/* Random ticks: tick t picks one block of section t / tickSpeed and reports what happens to it.
 * sections: offset x, y, z, start index. Out: code, world x, y, z (code -1: nothing).
 * Block types are those of ServerChunkManagerMixin.mapBlockType. */
static uint hash_seed(uint h) {
    h ^= h >> 16;
    h *= 0x7feb352dU;
    h ^= h >> 15;
    h *= 0x846ca68bU;
    h ^= h >> 16;
    return h;
}

__kernel void process_random_ticks(__global const short* types, __global const uchar* meta, __global const uchar* light, __global const int* seeds, __global const int* sections, __global int* out, int totalTicks, int numSections, int tickSpeed) {
    int t = get_global_id(0);
    if (t >= totalTicks) return;
    int s = t / tickSpeed;
    __global int* o = out + t * 4;
    o[0] = -1;
    if (s >= numSections) return;

    int i = (int)(hash_seed((uint)seeds[t]) & 4095U); /* i = (y * 16 + z) * 16 + x */
    int x = i & 15, z = (i >> 4) & 15, y = (i >> 8) & 15;
    int b = sections[s * 4 + 3] + i;
    int type = types[b];
    int lit = light[b];

    int code = -1;
    if ((type >= 1 && type <= 4) || type == 10) code = lit >= 9 ? 1 : -1; /* crops, sapling */
    else if (type == 5 || type == 9) code = 1;                             /* nether wart, farmland */
    else if (type == 6) code = 2;                                          /* fire burns out */
    else if (type == 7 || type == 8) code = lit > 11 ? 2 : -1;             /* ice, snow melt */
    else if (type >= 11 && type <= 15) code = lit >= 9 ? 3 : -1;          /* spreading plants */
    else if (type == 16) code = meta[b] >= 7 ? 4 : -1;                     /* leaves decay */

    o[0] = code;
    o[1] = sections[s * 4] + x;
    o[2] = sections[s * 4 + 1] + y;
    o[3] = sections[s * 4 + 2] + z;
}
