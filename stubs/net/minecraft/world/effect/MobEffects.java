// Stand-in for Minecraft's MobEffects: the vanilla effects the stand-in offers.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect f_19591_ = new MobEffect("effect.minecraft.slow_falling");
    public static final MobEffect SPEED = new MobEffect("effect.minecraft.speed");
    public static final MobEffect STRENGTH = new MobEffect("effect.minecraft.strength");
    public static final MobEffect RESISTANCE = new MobEffect("effect.minecraft.resistance");

    private MobEffects() {
    }
}
