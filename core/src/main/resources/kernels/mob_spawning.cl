/* Mob spawning: per-candidate spawn rules and seeded candidate positions. */

#define BLOCK_AIR   0
#define BLOCK_WATER 2

/* One item per candidate. blocks: 3 per candidate (at, below, above); light: 2 (block, sky). */
__kernel void evaluate_spawn_positions(__global const int* pos, __global const uchar* blocks,
                                       __global const uchar* light, __global const uchar* category,
                                       __global const int* heightmap, __global const float* distSq,
                                       __global uchar* valid, int n, int isNight) {
    int i = get_global_id(0);
    if (i >= n) return;

    int y = pos[i * 3 + 1];
    uchar at = blocks[i * 3];
    uchar below = blocks[i * 3 + 1];
    uchar above = blocks[i * 3 + 2];
    int blockLight = light[i * 2];
    int skyLight = light[i * 2 + 1];
    int surface = heightmap[i];
    float d = distSq[i];

    int open = at == BLOCK_AIR && above == BLOCK_AIR;
    int solidBelow = below != BLOCK_AIR && below != BLOCK_WATER;
    int ok;
    switch (category[i]) {
        case 0: /* monster */
            ok = open && solidBelow && blockLight == 0 && (isNight || skyLight <= 7);
            break;
        case 1: /* creature */
            ok = open && solidBelow && y >= surface && skyLight >= 9;
            break;
        case 2: /* ambient */
            ok = open && y < surface && blockLight <= 3 && skyLight <= 3;
            break;
        case 3: /* water creature */
            ok = at == BLOCK_WATER && above == BLOCK_WATER;
            break;
        default:
            ok = 0;
    }
    valid[i] = (ok && d > 576.0f && d <= 16384.0f) ? 1 : 0;
}

static uint hash_u32(uint h) {
    h ^= h >> 16;
    h *= 0x7feb352dU;
    h ^= h >> 15;
    h *= 0x846ca68bU;
    h ^= h >> 16;
    return h;
}

/* One item per candidate, perChunk per chunk. coords: 2 per chunk (chunkX, chunkZ);
   heightmap: 256 per chunk at z*16+x; out: world x, y, z per candidate. */
__kernel void generate_spawn_candidates(__global const int* coords, __global const int* heightmap,
                                        __global int* out, int seed, int minY, int perChunk) {
    int g = get_global_id(0);
    int c = g / perChunk;
    int cx = coords[c * 2];
    int cz = coords[c * 2 + 1];

    uint h = hash_u32((uint)seed ^ hash_u32((uint)cx * 0x9e3779b9U ^ hash_u32((uint)cz + (uint)(g % perChunk))));
    int x = h & 15;
    int z = (h >> 4) & 15;
    int surface = max(heightmap[c * 256 + z * 16 + x], minY);
    int y = minY + (int)(hash_u32(h) % (uint)(surface - minY + 1));

    out[g * 3] = cx * 16 + x;
    out[g * 3 + 1] = y;
    out[g * 3 + 2] = cz * 16 + z;
}
