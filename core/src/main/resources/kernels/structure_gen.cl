/* Feature placement: ore attempts and surface structures per chunk and feature type. */

#define MAX_PLACEMENTS 256

/* Ores 0-7 (coal, iron, gold, diamond, lapis, redstone, emerald, copper): attempts, min Y, max Y. */
__constant int ORE_ATTEMPTS[8] = {20, 10, 4, 7, 2, 8, 1, 16};
__constant int ORE_MIN_Y[8] = {0, -24, -64, -64, -32, -64, -16, -16};
__constant int ORE_MAX_Y[8] = {191, 56, 32, 16, 32, 15, 100, 112};

uint mix_hash(uint h) {
    h ^= h >> 16; h *= 0x7feb352du;
    h ^= h >> 15; h *= 0x846ca68bu;
    h ^= h >> 16;
    return h;
}

/* Next value of a per-item random stream. */
uint next_rand(uint* state) {
    *state += 0x9e3779b9u;
    return mix_hash(*state);
}

/* Global {numChunks * numTypes}: item (chunk c, type f). Placements of (c, f) at
   out[((c * numTypes + f) * 256 + p) * 3], counts after all placement slots. */
__kernel void compute_feature_positions(__global const int* coords, __global const int* heightmap, __global int* out, int seedLo, int seedHi, int numChunks, int numTypes, int seaLevel) {
    int gid = get_global_id(0);
    int c = gid / numTypes, f = gid % numTypes;
    int chunkX = coords[c * 2], chunkZ = coords[c * 2 + 1];
    __global const int* hm = heightmap + c * 256;
    __global int* slots = out + gid * MAX_PLACEMENTS * 3;

    uint state = mix_hash((uint)seedLo ^ mix_hash((uint)seedHi ^ mix_hash((uint)chunkX
                 ^ mix_hash((uint)chunkZ ^ mix_hash((uint)f)))));
    int count = 0;

    if (f < 8) {
        int minY = ORE_MIN_Y[f], range = ORE_MAX_Y[f] - minY + 1;
        for (int a = 0; a < ORE_ATTEMPTS[f]; a++) {
            uint r = next_rand(&state);
            int x = r & 15, z = (r >> 4) & 15;
            int y = minY + (int)((r >> 8) % (uint)range);
            /* Kept only below its column's surface. */
            if (y < hm[z * 16 + x]) {
                slots[count * 3] = chunkX * 16 + x;
                slots[count * 3 + 1] = y;
                slots[count * 3 + 2] = chunkZ * 16 + z;
                count++;
            }
        }
    } else {
        /* Structure: 1 in 16 chunks, on the surface where it is at or above sea level. */
        uint r = next_rand(&state);
        int x = (r >> 4) & 15, z = (r >> 8) & 15;
        int h = hm[z * 16 + x];
        if ((r & 15) == 0 && h >= seaLevel) {
            slots[0] = chunkX * 16 + x;
            slots[1] = h + 1;
            slots[2] = chunkZ * 16 + z;
            count = 1;
        }
    }
    out[numChunks * numTypes * MAX_PLACEMENTS * 3 + gid] = count;
}
