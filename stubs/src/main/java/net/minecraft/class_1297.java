// Stand-in of the game's Entity (not the real game): position, velocity, ground flag and a 0.6 x 1.8
// box around its feet. The stand-in moves no entity by itself.
package net.minecraft;

public class class_1297 {
    private double x, y, z;
    private class_243 velocity = new class_243(0, 0, 0);
    private boolean onGround;

    public class_1297(double x, double y, double z) {
        method_5814(x, y, z);
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_18798() { return velocity; }
    public void method_18800(double vx, double vy, double vz) { velocity = new class_243(vx, vy, vz); }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public boolean method_24828() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public float method_49476() { return 0.08f; }

    /**
     * Every entity gets this box; in the game, box size depends on the entity type.
     */
    public class_238 method_5829() { return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public class_1923 method_31476() { return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }
}
