/*
 * Runs the random tick task over uniform 16x16x16 sections and checks the result code and world
 * position of each tick it reports. section fills all 4096 cells of one section with a single
 * type, light and meta value. The tests then either overwrite cells or give each case its own
 * section. run passes the speed value, and the tests' counts treat it as the number of ticks per
 * section.
 */
package com.bralerio.mod.task;

import static org.junit.jupiter.api.Assertions.*;

import com.bralerio.core.GPUEngine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RandomTickTaskTest {

    // Type numbers of ServerChunkManagerMixin.mapBlockType
    static final short AIR = 0, WHEAT = 1, WART = 5, FIRE = 6, ICE = 7, SNOW = 8, FARMLAND = 9,
            SAPLING = 10, GRASS = 14, LEAVES = 16;

    @BeforeAll
    static void engine() { assertTrue(GPUEngine.getInstance().initialize()); }

    private static RandomTickTask.SectionInfo section(int ox, int oy, int oz, short type, int light, int meta) {
        short[] t = new short[4096];
        byte[] m = new byte[4096], l = new byte[4096];
        Arrays.fill(t, type);
        Arrays.fill(m, (byte) meta);
        Arrays.fill(l, (byte) light);
        return new RandomTickTask.SectionInfo(ox, oy, oz, 0, t, m, l);
    }

    private static List<RandomTickTask.TickResult> run(List<RandomTickTask.SectionInfo> s, int speed) {
        return new RandomTickTask(GPUEngine.getInstance()).executeSync(new RandomTickTask.Input(s, speed)).results;
    }

    @Test
    void wheatGrowsInLightOnlyAndAirNeverTicks() {
        // Section 0 at (16, 64, -32): wheat on even y layers (index (y*16+z)*16+x), air between, lit.
        RandomTickTask.SectionInfo lit = section(16, 64, -32, AIR, 15, 0);
        // Cell index is (y * 16 + z) * 16 + x, so i >> 8 is y and wheat fills the even layers.
        for (int i = 0; i < 4096; i++) if (((i >> 8) & 1) == 0) lit.blockTypes[i] = WHEAT;
        // The second section is all wheat but at light 0, so none of its ticks may report growth.
        List<RandomTickTask.SectionInfo> s = List.of(lit, section(0, 0, 0, WHEAT, 0, 0));
        List<RandomTickTask.TickResult> res = run(s, 256);
        assertTrue(res.size() > 64, "about half of the lit section's 256 ticks hit wheat");
        for (RandomTickTask.TickResult r : res) {
            assertEquals(RandomTickTask.RESULT_GROW, r.resultCode);
            // Subtracting section 0's origin (16, 64, -32) gives local coordinates that must each
            // lie in 0 to 15.
            int x = r.worldX - 16, y = r.worldY - 64, z = r.worldZ + 32;
            assertTrue(x >= 0 && x < 16 && y >= 0 && y < 16 && z >= 0 && z < 16, "inside section 0");
            assertEquals(0, y & 1, "only wheat cells tick");
        }
    }

    @Test
    void codesFollowTypeLightAndMeta() {
        // {type, light, meta, expected code}; section k sits at x = 16k.
        int[][] cases = {
            {WHEAT, 9, 0, 1}, {WHEAT, 8, 0, -1}, {SAPLING, 9, 0, 1}, {WART, 0, 0, 1}, {FARMLAND, 0, 0, 1},
            {FIRE, 0, 0, 2}, {ICE, 12, 0, 2}, {SNOW, 11, 0, -1}, {GRASS, 9, 0, 3}, {GRASS, 8, 0, -1},
            {LEAVES, 0, 7, 4}, {LEAVES, 15, 6, -1}, {17, 15, 7, -1}};
        List<RandomTickTask.SectionInfo> s = new ArrayList<>();
        // Section k starts at x = 16k, so worldX >> 4 gives k back for any cell in it. Because
        // every cell is alike, each of the 4 ticks per section hits the case's type.
        for (int k = 0; k < cases.length; k++) s.add(section(16 * k, 0, 0, (short) cases[k][0], cases[k][1], cases[k][2]));
        int[] seen = new int[cases.length];
        for (RandomTickTask.TickResult r : run(s, 4)) {
            int k = r.worldX >> 4;
            assertEquals(cases[k][3], r.resultCode, "case " + k);
            seen[k]++;
        }
        // A case expecting -1, including the unknown type 17, must report no tick at all.
        for (int k = 0; k < cases.length; k++) assertEquals(cases[k][3] < 0 ? 0 : 4, seen[k], "ticks of case " + k);
    }
}
