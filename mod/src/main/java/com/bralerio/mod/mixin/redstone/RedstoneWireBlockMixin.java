package com.bralerio.mod.mixin.redstone;

import com.bralerio.mod.GPUConfig;
import com.bralerio.mod.BraleRio;
import com.bralerio.mod.util.RedstoneHelper;

import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GPU-accelerated redstone signal propagation.
 * Instead of BFS flood fill, batch all redstone state changes
 * and propagate signals on GPU in parallel.
 */
@Mixin(net.minecraft.class_2457.class)
public abstract class RedstoneWireBlockMixin {

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void gpuRedstoneUpdate(
            net.minecraft.class_1937 world,
            class_2338 pos,
            net.minecraft.class_2680 state,
            net.minecraft.class_9904 orientation,
            boolean notify,
            CallbackInfo ci) {
        // The batch-flush check must come before the cancel. Otherwise updates issued during a
        // flush would be queued again instead of applied.
        if (!BraleRio.isGPUReady() || !GPUConfig.getInstance().redstoneEnabled) return;

        // If we're processing a batch flush, don't intercept
        if (RedstoneHelper.isProcessingBatch()) return;

        // Batch this redstone update for GPU processing
        RedstoneHelper.addPendingUpdate(pos.method_10062());
        // Cancelling skips the vanilla wire update entirely. The position stays only in the
        // pending batch until RedstoneHelper flushes it.
        ci.cancel(); // Defer to GPU batch
    }
}
