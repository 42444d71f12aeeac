/* Terrain: seeded fractal gradient noise heightmap, and block layers from it. */

/* Integer hash of a lattice point, salted with the seed and octave. */
uint hash_point(int ix, int iz, uint seedLo, uint seedHi, uint octave) {
    uint h = (uint)ix * 0x27d4eb2du ^ (uint)iz * 0x165667b1u;
    h ^= seedLo * 0x9e3779b9u + seedHi * 0x85ebca6bu + octave * 0xc2b2ae35u;
    h ^= h >> 16; h *= 0x7feb352du;
    h ^= h >> 15; h *= 0x846ca68bu;
    h ^= h >> 16;
    return h;
}

/* Dot of the corner's pseudo-random gradient with the offset (dx, dz). */
float corner(int ix, int iz, float dx, float dz, uint seedLo, uint seedHi, uint octave) {
    uint h = hash_point(ix, iz, seedLo, seedHi, octave);
    float gx = (float)(h & 0xffffu) / 32768.0f - 1.0f;
    float gz = (float)(h >> 16) / 32768.0f - 1.0f;
    return gx * dx + gz * dz;
}

float fade(float t) {
    return t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f);
}

/* Gradient noise with lattice period `period` (a power of two), exact at any integer coordinate. */
float gradient_noise(int wx, int wz, int period, uint seedLo, uint seedHi, uint octave) {
    int rx = wx & (period - 1), rz = wz & (period - 1);
    int ix = (wx - rx) / period, iz = (wz - rz) / period;
    float fx = (float)rx / (float)period, fz = (float)rz / (float)period;
    float a = corner(ix,     iz,     fx,        fz,        seedLo, seedHi, octave);
    float b = corner(ix + 1, iz,     fx - 1.0f, fz,        seedLo, seedHi, octave);
    float c = corner(ix,     iz + 1, fx,        fz - 1.0f, seedLo, seedHi, octave);
    float d = corner(ix + 1, iz + 1, fx - 1.0f, fz - 1.0f, seedLo, seedHi, octave);
    float u = fade(fx), v = fade(fz);
    return mix(mix(a, b, u), mix(c, d, u), v);
}

/* Input: 8 ints per chunk (chunkX, chunkZ, seedHi, seedLo, seaLevel, minY, maxY, pad).
   Global {16 * chunks, 16}: one item per column. */
__kernel void generate_heightmap(__global const int* input, __global int* heightmap) {
    int gx = get_global_id(0);
    int z = get_global_id(1);
    int chunk = gx / 16, x = gx % 16;
    __global const int* in = input + chunk * 8;
    uint seedHi = (uint)in[2], seedLo = (uint)in[3];
    int seaLevel = in[4], minY = in[5], maxY = in[6];
    int wx = in[0] * 16 + x, wz = in[1] * 16 + z;

    /* Five octaves, periods 128 down to 8 blocks, each half the amplitude of the last. */
    float sum = 0.0f, amp = 1.0f;
    int period = 128;
    for (uint o = 0; o < 5; o++) {
        sum += amp * gradient_noise(wx, wz, period, seedLo, seedHi, o);
        amp *= 0.5f;
        period /= 2;
    }

    int h = seaLevel + 6 + (int)floor(sum * 40.0f);
    heightmap[chunk * 256 + z * 16 + x] = clamp(h, minY + 1, maxY - 1);
}

/* Block ids of BlockStateRegistry's fixed states. */
#define AIR 0
#define STONE 1
#define WATER 2
#define BEDROCK 3
#define DEEPSLATE 4
#define DIRT 5
#define GRASS 6

/* One chunk's blocks from its heightmap, with the layers of NoiseChunkGeneratorMixin.applyHeightmap.
   Global {16, maxY - minY, 16}. */
__kernel void populate_terrain(__global const int* heightmap, __global int* blocks, int minY, int maxY, int seaLevel) {
    int x = get_global_id(0);
    int y = minY + (int)get_global_id(1);
    int z = get_global_id(2);
    int surface = heightmap[z * 16 + x];
    int id;
    if (y == minY) {
        id = BEDROCK;
    } else if (y < minY + 5) {
        int bedrockChance = (x * 31 + z * 17 + y * 13) & 0x7;
        id = bedrockChance < (minY + 5 - y) ? BEDROCK : (y < 0 ? DEEPSLATE : STONE);
    } else if (y < surface - 3) {
        id = y < 0 ? DEEPSLATE : STONE;
    } else if (y < surface) {
        id = DIRT;
    } else if (y == surface) {
        id = surface >= seaLevel ? GRASS : DIRT;
    } else if (y <= seaLevel) {
        id = WATER;
    } else {
        id = AIR;
    }
    blocks[((y - minY) * 16 + z) * 16 + x] = id;
}
