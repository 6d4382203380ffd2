// Stand-in for Minecraft's BlockState: the three blocks of the flat stand-in world (stone, water, air).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    public static final BlockState STONE = new BlockState("stone", VoxelShape.BLOCK, FluidState.EMPTY);
    public static final BlockState WATER = new BlockState("water", VoxelShape.EMPTY, FluidState.WATER);
    public static final BlockState AIR = new BlockState("air", VoxelShape.EMPTY, FluidState.EMPTY);

    private final String name;
    private final VoxelShape collisionShape;
    private final FluidState fluid;

    private BlockState(String name, VoxelShape collisionShape, FluidState fluid) {
        this.name = name;
        this.collisionShape = collisionShape;
        this.fluid = fluid;
    }

    public boolean m_60795_() {
        return this == AIR;
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return collisionShape;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    @Override
    public String toString() {
        // A state prints as minecraft: plus its name here, unlike Minecraft, where it prints as
        // Block{id} followed by any property values in brackets.
        return "minecraft:" + name;
    }
}
