/* Biome blending: cells near another biome take the mean of their window. */

/* Global {w, h}; cell (x, y) at y * w + x. The window is the square of `radius` around the cell,
   clipped to the grid. */
__kernel void blend_biomes(__global const float* temp, __global const float* hum, __global const int* biome, __global float* outTemp, __global float* outHum, int w, int h, int radius) {
    int x = get_global_id(0), y = get_global_id(1);
    int i = y * w + x;
    int x0 = max(x - radius, 0), x1 = min(x + radius, w - 1);
    int y0 = max(y - radius, 0), y1 = min(y + radius, h - 1);

    float sumT = 0.0f, sumH = 0.0f;
    int mixed = 0;
    for (int wy = y0; wy <= y1; wy++) {
        for (int wx = x0; wx <= x1; wx++) {
            int j = wy * w + wx;
            sumT += temp[j];
            sumH += hum[j];
            mixed |= biome[j] != biome[i];
        }
    }

    if (mixed) {
        float n = (float)((x1 - x0 + 1) * (y1 - y0 + 1));
        outTemp[i] = sumT / n;
        outHum[i] = sumH / n;
    } else {
        outTemp[i] = temp[i];
        outHum[i] = hum[i];
    }
}
