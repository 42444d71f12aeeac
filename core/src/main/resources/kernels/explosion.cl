/* Explosion ray casting: one item per (explosion, ray). The ray steps 0.3 blocks at a time from
   the centre, losing strength to each block's resistance (stored x 0.2) and to distance, and
   records the distinct cells it passes while it still has strength. */

#define NUM_RAYS 1352

__kernel void explosion_raytrace(__global const float* dirs, __global const uchar* res, __global const float* params, __global int* outBlocks, __global int* outCounts, int sx, int sy, int sz, int ox, int oy, int oz, int numExplosions, int maxSteps) {
    int gid = get_global_id(0);
    if (gid >= numExplosions * NUM_RAYS) return;
    int e = gid / NUM_RAYS, r = gid % NUM_RAYS;

    float3 pos = (float3)(params[e * 5], params[e * 5 + 1], params[e * 5 + 2]);
    float3 step = (float3)(dirs[r * 3], dirs[r * 3 + 1], dirs[r * 3 + 2]) * 0.3f;
    float strength = params[e * 5 + 3];
    __global int* out = outBlocks + gid * maxSteps * 3;

    int count = 0;
    int lx = 0, ly = 0, lz = 0;
    while (count < maxSteps) {
        int x = (int)floor(pos.x), y = (int)floor(pos.y), z = (int)floor(pos.z);
        int gx = x - ox, gy = y - oy, gz = z - oz;
        if (gx < 0 || gy < 0 || gz < 0 || gx >= sx || gy >= sy || gz >= sz) break;
        int rs = res[(gy * sz + gz) * sx + gx];
        if (rs > 0) strength -= (rs * 5.0f + 0.3f) * 0.3f;
        if (strength <= 0.0f) break;
        if (count == 0 || x != lx || y != ly || z != lz) {
            out[count * 3] = x;
            out[count * 3 + 1] = y;
            out[count * 3 + 2] = z;
            lx = x; ly = y; lz = z;
            count++;
        }
        strength -= 0.225f;
        pos += step;
    }
    outCounts[gid] = count;
}
