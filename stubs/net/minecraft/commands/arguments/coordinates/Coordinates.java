// Stand-in for Minecraft's Coordinates: parsed x y z, each absolute or relative (~) to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record Coordinates(int[] values, boolean[] relative) {
    public BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 origin = source.m_81371_();
        double[] base = {origin.f_82479_, origin.f_82480_, origin.f_82481_};
        int[] resolved = new int[3];
        for (int axis = 0; axis < 3; axis++) {
            resolved[axis] = relative[axis] ? Mth.m_14107_(base[axis]) + values[axis] : values[axis];
        }
        return new BlockPos(resolved[0], resolved[1], resolved[2]);
    }
}
