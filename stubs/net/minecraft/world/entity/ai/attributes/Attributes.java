// Stand-in for Minecraft's Attributes: the vanilla attributes the stand-in offers.
package net.minecraft.world.entity.ai.attributes;

/**
 * These attributes have no minimum or maximum, unlike Minecraft's ranged attributes.
 */
public final class Attributes {
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0);
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7);
    public static final Attribute f_22280_ = new Attribute("attribute.name.generic.flying_speed", 0.4);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attribute.name.generic.attack_damage", 2.0);

    private Attributes() {
    }
}
