/*
 * Copies int, float and position arrays into and out of ByteBuffers, packs two 4-bit values into
 * one byte, and turns 3D or 2D grid coordinates into flat array indexes. The bulk methods write or
 * read through an int or float view that starts at the buffer's current position and uses its byte
 * order, then move the buffer's own position forward, because the view's position is separate.
 */
package com.bralerio.core;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Utility for marshaling Java heap data to/from ByteBuffers.
 */
public final class MemoryMarshaler {

    private MemoryMarshaler() {
        // Utility class - prevent instantiation
    }

    public static void writeInts(ByteBuffer buffer, int[] data) {
        IntBuffer ib = buffer.asIntBuffer();
        ib.put(data);
        // Moves ahead 4 bytes per int; without this, the next write would start on the same bytes.
        buffer.position(buffer.position() + data.length * 4);
    }

    public static int[] readInts(ByteBuffer buffer, int count) {
        int[] data = new int[count];
        IntBuffer ib = buffer.asIntBuffer();
        ib.get(data);
        buffer.position(buffer.position() + count * 4);
        return data;
    }

    public static void writeFloats(ByteBuffer buffer, float[] data) {
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.put(data);
        buffer.position(buffer.position() + data.length * 4);
    }

    public static float[] readFloats(ByteBuffer buffer, int count) {
        float[] data = new float[count];
        FloatBuffer fb = buffer.asFloatBuffer();
        fb.get(data);
        buffer.position(buffer.position() + count * 4);
        return data;
    }

    public static void writeLong(ByteBuffer buffer, long value) {
        buffer.putLong(value);
    }

    public static void writeInt(ByteBuffer buffer, int value) {
        buffer.putInt(value);
    }

    public static void writeFloat(ByteBuffer buffer, float value) {
        buffer.putFloat(value);
    }

    public static byte pack4Bit(int high, int low) {
        // Only the low 4 bits of each argument are kept: high 0x1A and low 3 give 0xA3.
        return (byte) (((high & 0x0F) << 4) | (low & 0x0F));
    }

    public static int unpackHigh4(byte packed) {
        // The byte is sign-extended before the shift, so the mask drops those sign bits: 0xA3
        // gives 10, not a negative number.
        return (packed >> 4) & 0x0F;
    }

    public static int unpackLow4(byte packed) {
        return packed & 0x0F;
    }

    public static int coordToIndex(int x, int y, int z, int sizeX, int sizeZ) {
        // y changes slowest and x fastest; in a 16 by 16 layer, (1,2,3) gives 2*256+3*16+1 = 561.
        return y * sizeZ * sizeX + z * sizeX + x;
    }

    public static int coordToIndex2D(int x, int z, int sizeX) {
        return z * sizeX + x;
    }

    /**
     * Writes all x values, then all y, then all z, each cast to float; y and z need at least
     * x.length entries.
     */
    public static void writeSoAPositions(ByteBuffer buffer, double[] x, double[] y, double[] z) {
        int count = x.length;
        FloatBuffer fb = buffer.asFloatBuffer();
        for (int i = 0; i < count; i++) fb.put((float) x[i]);
        for (int i = 0; i < count; i++) fb.put((float) y[i]);
        for (int i = 0; i < count; i++) fb.put((float) z[i]);
        buffer.position(buffer.position() + count * 3 * 4);
    }

    public static void readSoAPositions(ByteBuffer buffer, float[] x, float[] y, float[] z) {
        int count = x.length;
        FloatBuffer fb = buffer.asFloatBuffer();
        // Fills each array in full from back-to-back blocks, in the same x, y, z order that
        // writeSoAPositions writes.
        fb.get(x);
        fb.get(y);
        fb.get(z);
        buffer.position(buffer.position() + count * 3 * 4);
    }
}
