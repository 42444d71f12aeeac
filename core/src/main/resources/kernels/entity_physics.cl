/* Entity physics: gravity, ground bounce, integration and drag, one entity per item.
 * pos and vel are axis-major (x at i, y at n+i, z at 2n+i); props: drag, bounciness, gravity, onGround. */
__kernel void update_entity_physics(__global float* pos, __global float* vel, __global const float* props, float dt, int n) {
    int i = get_global_id(0);
    if (i >= n) return;
    float t = dt * 20.0f; /* velocities are blocks per tick */
    float drag = props[i * 4];
    float bounce = props[i * 4 + 1];
    float gravity = props[i * 4 + 2];
    int onGround = props[i * 4 + 3] > 0.5f;

    float vx = vel[i], vy = vel[n + i], vz = vel[2 * n + i];
    vy -= gravity * t;
    if (onGround && vy < 0.0f) vy = -vy * bounce;

    pos[i] += vx * t;
    pos[n + i] += vy * t;
    pos[2 * n + i] += vz * t;

    vel[i] = vx * drag;
    vel[n + i] = vy * 0.98f;
    vel[2 * n + i] = vz * drag;
}
