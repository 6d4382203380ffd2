// Stand-in for TerraFirmaCraft's PackPredatorAi: finds a pack's alpha and alerts the pack to a target.
package net.dries007.tfc.common.entities.ai.predator;

import net.dries007.tfc.common.entities.predator.Predator;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class PackPredatorAi {
    private PackPredatorAi() {
    }

    public static LivingEntity getAlpha(LivingEntity entity) {
        return entity instanceof Predator ? entity : null;
    }

    /** Every predator within 32 blocks of the alpha targets the given entity. */
    public static void alertOthers(LivingEntity alpha, LivingEntity target) {
        for (Entity entity : alpha.m_9236_().getEntities()) {
            if (entity instanceof Predator predator && predator.m_20280_(alpha) <= 32.0 * 32.0) {
                predator.m_6710_(target);
            }
        }
    }
}
