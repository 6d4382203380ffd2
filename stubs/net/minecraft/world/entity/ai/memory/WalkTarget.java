// Stand-in for Minecraft's WalkTarget: where a brain-driven mob should walk to.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class WalkTarget {
    private final Object target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(Entity entity, float speedModifier, int closeEnoughDist) {
        this.target = entity;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    public WalkTarget(BlockPos pos, float speedModifier, int closeEnoughDist) {
        this.target = pos;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    /** The Entity or BlockPos walked to. */
    public Object getTarget() {
        return target;
    }

    public float getSpeedModifier() {
        return speedModifier;
    }

    public int getCloseEnoughDist() {
        return closeEnoughDist;
    }
}
