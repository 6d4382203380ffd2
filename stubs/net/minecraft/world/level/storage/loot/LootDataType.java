// Stand-in for Minecraft's LootDataType: the kinds of loot data (tables only here).
package net.minecraft.world.level.storage.loot;

public class LootDataType<T> {
    public static final LootDataType<LootTable> f_278413_ = new LootDataType<>("loot_tables");

    private final String directory;

    private LootDataType(String directory) {
        this.directory = directory;
    }

    public String directory() {
        return directory;
    }
}
