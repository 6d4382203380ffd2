// Stand-in for Minecraft's WalkTarget: where a brain-driven mob should walk to.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class WalkTarget {
    private final Object target;

    public WalkTarget(Entity entity, float speedModifier, int closeEnoughDist) {
        this.target = entity;
    }

    public WalkTarget(BlockPos pos, float speedModifier, int closeEnoughDist) {
        this.target = pos;
    }

    /** The Entity or BlockPos walked to. */
    public Object getTarget() {
        return target;
    }
}
