/* Greedy batch pathfinding over a navigability grid (1 passable, 0 solid), indexed
   (y * sz + z) * sx + x in grid-local coordinates; outside the grid is solid. */

#define MAX_PATH 64
#define OUT_INTS (2 + MAX_PATH * 3)

int passable(__global const uchar* nav, int x, int y, int z, int sx, int sy, int sz) {
    if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return 0;
    return nav[(y * sz + z) * sx + x] != 0;
}

/* Feet and head room free, solid ground below. */
int standable(__global const uchar* nav, int x, int y, int z, int sx, int sy, int sz) {
    return passable(nav, x, y, z, sx, sy, sz) && passable(nav, x, y + 1, z, sx, sy, sz)
        && !passable(nav, x, y - 1, z, sx, sy, sz);
}

__kernel void batch_pathfind(__global const int* in, __global int* out, __global const uchar* nav, int sx, int sy, int sz, int ox, int oy, int oz, int numRequests) {
    int id = get_global_id(0);
    if (id >= numRequests) return;
    __global const int* req = in + id * 8;
    __global int* res = out + id * OUT_INTS;
    __global int* wp = res + 2;

    /* Walk in grid-local coordinates. */
    int cx = req[0] - ox, cy = req[1] - oy, cz = req[2] - oz;
    int gx = req[3] - ox, gy = req[4] - oy, gz = req[5] - oz;
    int up = max(1, (int)floor(as_float(req[7])));
    const int dx[4] = {1, -1, 0, 0};
    const int dz[4] = {0, 0, 1, -1};

    int len = 0;
    while (!(cx == gx && cy == gy && cz == gz) && len < MAX_PATH) {
        int best = -1, bx = 0, by = 0, bz = 0;
        for (int d = 0; d < 4; d++) {
            int nx = cx + dx[d], nz = cz + dz[d];
            for (int dy = -3; dy <= up; dy++) {
                int ny = cy + dy;
                if (!standable(nav, nx, ny, nz, sx, sy, sz)) continue;
                /* Skip the start and every cell already stepped onto. */
                int seen = (nx == req[0] - ox && ny == req[1] - oy && nz == req[2] - oz);
                for (int k = 0; k < len && !seen; k++)
                    seen = (wp[k * 3] == nx + ox && wp[k * 3 + 1] == ny + oy && wp[k * 3 + 2] == nz + oz);
                if (seen) continue;
                int ex = gx - nx, ey = gy - ny, ez = gz - nz;
                int dist = ex * ex + ey * ey + ez * ez;
                if (best < 0 || dist < best) { best = dist; bx = nx; by = ny; bz = nz; }
            }
        }
        if (best < 0) break;
        cx = bx; cy = by; cz = bz;
        wp[len * 3] = cx + ox;
        wp[len * 3 + 1] = cy + oy;
        wp[len * 3 + 2] = cz + oz;
        len++;
    }

    res[0] = (cx == gx && cy == gy && cz == gz) ? 1 : 0;
    res[1] = len;
    for (int k = len * 3; k < MAX_PATH * 3; k++) wp[k] = 0;
}
