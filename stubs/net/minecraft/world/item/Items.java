// Stand-in for Minecraft's Items: the vanilla items the stand-in offers.
package net.minecraft.world.item;

public final class Items {
    public static final Item DIAMOND = new Item(64);
    public static final Item EMERALD = new Item(64);
    public static final Item ENDER_PEARL = new Item(16);
    public static final Item IRON_SWORD = new Item(1);
    public static final Item IRON_HELMET = new Item(1);

    private Items() {
    }
}
