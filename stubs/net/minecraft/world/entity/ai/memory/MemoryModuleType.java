// Stand-in for Minecraft's MemoryModuleType: the kind of a value a mob's Brain remembers.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.player.Player;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<Player> f_148206_ = new MemoryModuleType<>("nearest_visible_targetable_player");
    public static final MemoryModuleType<EntityTracker> f_26371_ = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<WalkTarget> f_26370_ = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<LivingEntity> f_26383_ = new MemoryModuleType<>("avoid_target");
    public static final MemoryModuleType<Boolean> f_26357_ = new MemoryModuleType<>("pacified");
    public static final MemoryModuleType<Long> f_26326_ = new MemoryModuleType<>("cant_reach_walk_target_since");
    public static final MemoryModuleType<GlobalPos> f_26359_ = new MemoryModuleType<>("home");

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The id is built from the name given to the constructor, unlike Minecraft, which looks
        // the type up in the memory module registry.
        return "minecraft:" + name;
    }
}
