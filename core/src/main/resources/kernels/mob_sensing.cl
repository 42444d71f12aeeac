/* Mob sensing: line of sight through a block grid and nearest target search. */

/* One item per ray. Grid cell (x, y, z) at (y * sz + z) * sx + x, local = world - offset.
   Walks the cells between the start and end cells (3D DDA); t runs 0..1 along the segment. */
__kernel void batch_line_of_sight(__global const float* from, __global const float* to,
                                  __global const uchar* grid, __global uchar* visible,
                                  __global float* hitDist, int sx, int sy, int sz,
                                  int ox, int oy, int oz, int n) {
    int i = get_global_id(0);
    if (i >= n) return;

    float3 offset = (float3)((float)ox, (float)oy, (float)oz);
    float3 a = vload3(i, from) - offset;
    float3 b = vload3(i, to) - offset;
    float3 d = b - a;
    float len = length(d);

    int3 cell = convert_int3(floor(a));
    int3 end = convert_int3(floor(b));
    int3 step = (int3)(d.x > 0.0f ? 1 : -1, d.y > 0.0f ? 1 : -1, d.z > 0.0f ? 1 : -1);
    /* t at the next cell border per axis, and t per whole cell; 2 = never within the segment */
    float3 tMax, tDelta;
    tMax.x = d.x != 0.0f ? ((d.x > 0.0f ? cell.x + 1 : cell.x) - a.x) / d.x : 2.0f;
    tMax.y = d.y != 0.0f ? ((d.y > 0.0f ? cell.y + 1 : cell.y) - a.y) / d.y : 2.0f;
    tMax.z = d.z != 0.0f ? ((d.z > 0.0f ? cell.z + 1 : cell.z) - a.z) / d.z : 2.0f;
    tDelta.x = d.x != 0.0f ? 1.0f / fabs(d.x) : 2.0f;
    tDelta.y = d.y != 0.0f ? 1.0f / fabs(d.y) : 2.0f;
    tDelta.z = d.z != 0.0f ? 1.0f / fabs(d.z) : 2.0f;

    int3 span = convert_int3(abs(end - cell));
    int steps = span.x + span.y + span.z;
    /* the last step lands on the end cell, which never blocks */
    for (int k = 1; k < steps; k++) {
        float t;
        if (tMax.x <= tMax.y && tMax.x <= tMax.z) {
            t = tMax.x; cell.x += step.x; tMax.x += tDelta.x;
        } else if (tMax.y <= tMax.z) {
            t = tMax.y; cell.y += step.y; tMax.y += tDelta.y;
        } else {
            t = tMax.z; cell.z += step.z; tMax.z += tDelta.z;
        }
        if (cell.x >= 0 && cell.y >= 0 && cell.z >= 0 && cell.x < sx && cell.y < sy && cell.z < sz
                && grid[(cell.y * sz + cell.z) * sx + cell.x] != 0) {
            visible[i] = 0;
            hitDist[i] = t * len;
            return;
        }
    }
    visible[i] = 1;
    hitDist[i] = len;
}

/* One item per mob: nearest target with squared distance <= maxRange^2, ties to the lower index. */
__kernel void find_nearest_targets(__global const float* mobs, __global const float* targets,
                                   __global int* nearest, __global float* nearestDistSq,
                                   int numMobs, int numTargets, float maxRange) {
    int i = get_global_id(0);
    if (i >= numMobs) return;

    float3 p = vload3(i, mobs);
    float rangeSq = maxRange * maxRange;
    int best = -1;
    float bestSq = 0.0f;
    for (int j = 0; j < numTargets; j++) {
        float3 diff = vload3(j, targets) - p;
        float dSq = dot(diff, diff);
        if (dSq <= rangeSq && (best < 0 || dSq < bestSq)) {
            best = j;
            bestSq = dSq;
        }
    }
    nearest[i] = best;
    nearestDistSq[i] = best < 0 ? as_float(0x7f800000) : bestSq;
}
