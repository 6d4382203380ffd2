// Stand-in for Minecraft's MoveControl: records the position a mob wants to move to.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private Vec3 wanted;
    private double speed;

    public void m_6849_(double x, double y, double z, double speed) {
        this.wanted = new Vec3(x, y, z);
        this.speed = speed;
    }

    public Vec3 getWanted() {
        return wanted;
    }

    public double getSpeed() {
        return speed;
    }
}
