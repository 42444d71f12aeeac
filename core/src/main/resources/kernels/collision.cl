/* Broad phase: boxes are 6 floats (min xyz, max xyz). Item i hashes the cell of its centre and
 * reports every j > i whose box overlaps its own; pairs past maxPairs are counted, not written. */
static int boxes_overlap(__global const float* a, __global const float* b) {
    return a[0] < b[3] && b[0] < a[3]
        && a[1] < b[4] && b[1] < a[4]
        && a[2] < b[5] && b[2] < a[5];
}

__kernel void broad_phase_collision(__global const float* boxes, __global int* cells, __global int* pairs, __global int* pairCount, int n, float cellSize, int hashSize, int maxPairs) {
    int i = get_global_id(0);
    if (i >= n) return;
    __global const float* a = boxes + i * 6;

    int cx = (int)floor((a[0] + a[3]) * 0.5f / cellSize);
    int cy = (int)floor((a[1] + a[4]) * 0.5f / cellSize);
    int cz = (int)floor((a[2] + a[5]) * 0.5f / cellSize);
    uint h = ((uint)cx * 73856093U) ^ ((uint)cy * 19349663U) ^ ((uint)cz * 83492791U);
    cells[i] = (int)(h % (uint)hashSize);

    for (int j = i + 1; j < n; j++) {
        if (!boxes_overlap(a, boxes + j * 6)) continue;
        int slot = atomic_inc(pairCount);
        if (slot < maxPairs) {
            pairs[slot * 2] = i;
            pairs[slot * 2 + 1] = j;
        }
    }
}

/* Narrow phase: penetration depth of each pair on its axis of least overlap, 0 when apart. */
__kernel void narrow_phase_aabb(__global const float* boxes, __global const int* pairs, __global float* depth, int numPairs) {
    int p = get_global_id(0);
    if (p >= numPairs) return;
    __global const float* a = boxes + pairs[p * 2] * 6;
    __global const float* b = boxes + pairs[p * 2 + 1] * 6;
    float d = fmin(a[3], b[3]) - fmax(a[0], b[0]);
    d = fmin(d, fmin(a[4], b[4]) - fmax(a[1], b[1]));
    d = fmin(d, fmin(a[5], b[5]) - fmax(a[2], b[2]));
    depth[p] = fmax(d, 0.0f);
}
