/*
 * Queries a device's limits, memory sizes, unified-memory flag, name and vendor once in the
 * constructor through clGetDeviceInfo and keeps them in final fields, so later getters never go
 * back to the driver. Numeric properties are read by size (8-byte cl_ulong or 4-byte cl_uint) into
 * one-element arrays, and text uses a two-call query that first asks for the length. GPUEngine
 * builds one instance for the chosen device and passes isUnifiedMemory on to BufferPool.
 */
package com.bralerio.core;

import org.jocl.CL;
import org.jocl.Pointer;
import org.jocl.Sizeof;
import org.jocl.cl_device_id;

/**
 * Detects and stores information about the available GPU hardware.
 */
public class GPUCapabilities {

    private final long maxWorkGroupSize;
    private final int maxComputeUnits;
    private final long globalMemSize;
    private final long localMemSize;
    private final long maxBufferAllocSize;
    private final boolean unifiedMemory;
    private final String deviceName;
    private final String deviceVendor;

    public GPUCapabilities(cl_device_id device) {
        this.maxWorkGroupSize = getLongParam(device, CL.CL_DEVICE_MAX_WORK_GROUP_SIZE);
        this.maxComputeUnits = getIntParam(device, CL.CL_DEVICE_MAX_COMPUTE_UNITS);
        this.globalMemSize = getLongParam(device, CL.CL_DEVICE_GLOBAL_MEM_SIZE);
        this.localMemSize = getLongParam(device, CL.CL_DEVICE_LOCAL_MEM_SIZE);
        this.maxBufferAllocSize = getLongParam(device, CL.CL_DEVICE_MAX_MEM_ALLOC_SIZE);
        // The property is a cl_bool read as a 4-byte int; any nonzero value counts as true.
        this.unifiedMemory = getIntParam(device, CL.CL_DEVICE_HOST_UNIFIED_MEMORY) != 0;
        this.deviceName = getStringParam(device, CL.CL_DEVICE_NAME);
        this.deviceVendor = getStringParam(device, CL.CL_DEVICE_VENDOR);
    }

    private static long getLongParam(cl_device_id device, int param) {
        long[] value = new long[1];
        // The last argument is null because the returned size is not needed; the one-element array
        // receives the value.
        CL.clGetDeviceInfo(device, param, Sizeof.cl_ulong, Pointer.to(value), null);
        return value[0];
    }

    private static int getIntParam(cl_device_id device, int param) {
        int[] value = new int[1];
        CL.clGetDeviceInfo(device, param, Sizeof.cl_uint, Pointer.to(value), null);
        return value[0];
    }

    private static String getStringParam(cl_device_id device, int param) {
        long[] size = new long[1];
        // The first call passes size 0 and a null pointer only to learn the byte length, which
        // includes the trailing terminator.
        CL.clGetDeviceInfo(device, param, 0, null, size);
        byte[] buffer = new byte[(int) size[0]];
        CL.clGetDeviceInfo(device, param, buffer.length, Pointer.to(buffer), null);
        // Example: a name of 6 characters reports size 7; the string is built from the first 6
        // bytes and then stripped of surrounding whitespace.
        return new String(buffer, 0, buffer.length - 1).trim(); // Remove null terminator
    }

    public long getMaxWorkGroupSize() { return maxWorkGroupSize; }
    public int getMaxComputeUnits() { return maxComputeUnits; }
    public long getGlobalMemSize() { return globalMemSize; }
    public long getLocalMemSize() { return localMemSize; }
    public long getMaxBufferAllocSize() { return maxBufferAllocSize; }
    public boolean isUnifiedMemory() { return unifiedMemory; }
    public String getDeviceName() { return deviceName; }
    public String getDeviceVendor() { return deviceVendor; }

    /**
     * Clamp a desired work-group size to the hardware limit.
     */
    public long clampWorkGroupSize(long desired) {
        // Example: desired 512 on a device reporting 256 gives 256; a smaller desired value passes
        // through unchanged.
        return Math.min(desired, maxWorkGroupSize);
    }

    @Override
    public String toString() {
        // VRAM is divided as a double, so 8589934592 bytes prints as 8192MB; local memory uses
        // integer division, so 65536 bytes prints as 64KB and any remainder is dropped.
        return String.format(
            "GPU[%s %s] CU=%d, VRAM=%.0fMB, LocalMem=%dKB, Unified=%b",
            deviceVendor, deviceName, maxComputeUnits,
            globalMemSize / (1024.0 * 1024.0),
            localMemSize / 1024,
            unifiedMemory
        );
    }
}
