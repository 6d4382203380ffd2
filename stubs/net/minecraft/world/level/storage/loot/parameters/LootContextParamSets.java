// Stand-in for Minecraft's LootContextParamSets: the parameter sets the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet f_81411_ = new LootContextParamSet();

    private LootContextParamSets() {
    }
}
