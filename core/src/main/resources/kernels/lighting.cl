/* Light propagation: one pass of a flood fill over a 3D grid, one uchar per block,
   indexed (y * sz + z) * sx + x. The host repeats passes until *changed stays 0. */

/* Brightest of the 6 neighbours' light, minus max(1, opacity of this block), floored at 0. */
int neighbour_light(__global const uchar* cur, __global const uchar* opacity,
                    int x, int y, int z, int sx, int sy, int sz) {
    int i = (y * sz + z) * sx + x;
    int best = 0;
    if (x > 0)      best = max(best, (int)cur[i - 1]);
    if (x < sx - 1) best = max(best, (int)cur[i + 1]);
    if (z > 0)      best = max(best, (int)cur[i - sx]);
    if (z < sz - 1) best = max(best, (int)cur[i + sx]);
    if (y > 0)      best = max(best, (int)cur[i - sx * sz]);
    if (y < sy - 1) best = max(best, (int)cur[i + sx * sz]);
    return max(0, best - max(1, (int)opacity[i]));
}

__kernel void propagate_block_light(__global const uchar* cur, __global uchar* next, __global const uchar* emit, __global const uchar* opacity, int sx, int sy, int sz, __global int* changed) {
    int x = get_global_id(0), y = get_global_id(1), z = get_global_id(2);
    if (x >= sx || y >= sy || z >= sz) return;
    int i = (y * sz + z) * sx + x;
    int level = max((int)cur[i], (int)emit[i]);
    level = max(level, neighbour_light(cur, opacity, x, y, z, sx, sy, sz));
    next[i] = (uchar)level;
    if (level != cur[i]) *changed = 1;
}

__kernel void propagate_sky_light(__global const uchar* cur, __global uchar* next, __global const uchar* opacity, int sx, int sy, int sz, __global int* changed) {
    int x = get_global_id(0), y = get_global_id(1), z = get_global_id(2);
    if (x >= sx || y >= sy || z >= sz) return;
    int i = (y * sz + z) * sx + x;
    int level = max((int)cur[i], neighbour_light(cur, opacity, x, y, z, sx, sy, sz));
    next[i] = (uchar)level;
    if (level != cur[i]) *changed = 1;
}

/* One item per column (x, z): full sky light at the top, each block takes its opacity off. */
__kernel void init_sky_light(__global const uchar* opacity, __global uchar* sky, int sx, int sy, int sz) {
    int x = get_global_id(0), z = get_global_id(1);
    if (x >= sx || z >= sz) return;
    int level = 15;
    for (int y = sy - 1; y >= 0; y--) {
        int i = (y * sz + z) * sx + x;
        level = max(0, level - (int)opacity[i]);
        sky[i] = (uchar)level;
    }
}
