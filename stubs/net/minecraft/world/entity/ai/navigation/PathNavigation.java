// Stand-in for Minecraft's PathNavigation: records where a mob was sent; no pathfinding.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Entity targetEntity;
    private Vec3 targetPos;
    private double speed;

    /**
     * Always returns true, where Minecraft returns false when it finds no path.
     */
    public boolean m_5624_(Entity entity, double speed) {
        this.targetEntity = entity;
        this.targetPos = null;
        this.speed = speed;
        return true;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.targetPos = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    /**
     * Becomes true only after the target is cleared, never by arriving there.
     */
    public boolean m_26571_() {
        return targetEntity == null && targetPos == null;
    }

    public void m_26573_() {
        targetEntity = null;
        targetPos = null;
    }

    public Entity getTargetEntity() {
        return targetEntity;
    }

    public Vec3 getTargetPos() {
        return targetPos;
    }

    public double getSpeed() {
        return speed;
    }
}
