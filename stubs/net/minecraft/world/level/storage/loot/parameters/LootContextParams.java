// Stand-in for Minecraft's LootContextParams: the loot parameters the mod passes.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final LootContextParam<Vec3> f_81460_ = new LootContextParam<>("minecraft:origin");

    private LootContextParams() {
    }
}
