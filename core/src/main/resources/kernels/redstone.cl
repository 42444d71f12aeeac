/* One relaxation pass of redstone power; neighbours: 6 per component, -1 none. */
__kernel void redstone_propagate(__global const int* power, __global int* next, __global const uchar* types, __global const int* neighbours, __global const uchar* isSource, __global const int* sourcePower, int n, __global int* changed) {
    int i = get_global_id(0);
    if (i >= n) return;
    int p = power[i];
    if (isSource[i]) {
        p = sourcePower[i];
    } else if (types[i] == 0) { /* wire: strongest neighbour minus one */
        int best = 0;
        for (int d = 0; d < 6; d++) {
            int j = neighbours[i * 6 + d];
            if (j >= 0 && j < n) best = max(best, power[j]);
        }
        p = max(0, best - 1);
    }
    next[i] = p;
    if (p != power[i]) *changed = 1;
}
