// Stand-in for Minecraft's LookControl: records the entity a mob looks at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;

public class LookControl {
    private Entity lookAt;

    public void m_24960_(Entity entity, float yMaxRotSpeed, float xMaxRotAngle) {
        this.lookAt = entity;
    }

    public Entity getLookAt() {
        return lookAt;
    }
}
