// Stand-in for Minecraft's NeutralMob: a mob that stays angry at a target for a while.
package net.minecraft.world.entity;

import java.util.UUID;

public interface NeutralMob {
    void m_6925_(UUID target);

    void m_7870_(int ticks);

    void m_6710_(LivingEntity target);
}
