// Stand-in for Minecraft's LootContextParamSet: the set of parameters a loot context allows.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
}
