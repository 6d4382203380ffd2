// Stand-in for Minecraft's Bee: a flying neutral mob that keeps an anger target.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Bee extends Mob implements NeutralMob {
    private UUID persistentAngerTarget;

    public Bee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_6925_(UUID target) {
        persistentAngerTarget = target;
    }

    /**
     * The anger time is dropped, unlike Minecraft, which stores it.
     */
    @Override
    public void m_7870_(int ticks) {
    }

    public UUID getPersistentAngerTarget() {
        return persistentAngerTarget;
    }
}
