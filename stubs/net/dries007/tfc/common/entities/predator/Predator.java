// Stand-in for TerraFirmaCraft's Predator: a mob that may be asleep.
package net.dries007.tfc.common.entities.predator;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Predator extends Mob {
    private boolean sleeping = true;

    public Predator(EntityType<? extends Predator> type, Level level) {
        super(type, level);
    }

    public void setSleeping(boolean sleeping) {
        this.sleeping = sleeping;
    }

    public boolean isSleeping() {
        return sleeping;
    }
}
