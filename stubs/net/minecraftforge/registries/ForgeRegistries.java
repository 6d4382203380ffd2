// Stand-in for Forge's ForgeRegistries: the few vanilla (and TerraFirmaCraft) entries the stand-in offers.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeMod;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new Simple<Item>()
            .add("minecraft:diamond", Items.DIAMOND).add("minecraft:emerald", Items.EMERALD)
            .add("minecraft:ender_pearl", Items.ENDER_PEARL).add("minecraft:iron_sword", Items.IRON_SWORD)
            .add("minecraft:iron_helmet", Items.IRON_HELMET);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new Simple<EntityType<?>>()
            .add("minecraft:zombie", EntityType.ZOMBIE).add("minecraft:bee", EntityType.BEE)
            .add("minecraft:piglin", EntityType.PIGLIN).add("minecraft:armor_stand", EntityType.ARMOR_STAND)
            .add("minecraft:arrow", EntityType.ARROW).add("minecraft:player", EntityType.PLAYER)
            .add("minecraft:item", EntityType.ITEM).add("tfc:direwolf", EntityType.DIREWOLF);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = new Simple<Attribute>()
            .add("minecraft:generic.max_health", Attributes.f_22276_)
            .add("minecraft:generic.movement_speed", Attributes.f_22279_)
            .add("minecraft:generic.flying_speed", Attributes.f_22280_)
            .add("minecraft:generic.attack_damage", Attributes.ATTACK_DAMAGE)
            .add("forge:step_height_addition", ForgeMod.STEP_HEIGHT_ADDITION.get())
            .add("forge:swim_speed", ForgeMod.SWIM_SPEED.get());
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new Simple<MobEffect>()
            .add("minecraft:slow_falling", MobEffects.f_19591_).add("minecraft:speed", MobEffects.SPEED)
            .add("minecraft:strength", MobEffects.STRENGTH).add("minecraft:resistance", MobEffects.RESISTANCE);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = new Simple<SoundEvent>()
            .add("minecraft:event.raid.horn", null).add("minecraft:entity.wither.spawn", null)
            .add("minecraft:ui.toast.challenge_complete", null);

    private ForgeRegistries() {
    }

    private static final class Simple<V> implements IForgeRegistry<V> {
        private final Map<ResourceLocation, V> values = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        Simple<V> add(String id, V value) {
            ResourceLocation key = new ResourceLocation(id);
            // A sound event is named by its own id.
            values.put(key, value == null ? (V) new SoundEvent(key) : value);
            return this;
        }

        @Override
        public V getValue(ResourceLocation key) {
            // Only the ids added above are known, and any other id gives null here, whereas
            // Forge's item registry defaults to air and returns air for an unknown id.
            return values.get(key);
        }

        @Override
        public ResourceLocation getKey(V value) {
            for (Map.Entry<ResourceLocation, V> entry : values.entrySet()) {
                if (entry.getValue() == value) {
                    return entry.getKey();
                }
            }
            // A value that is not registered gives null here, whereas a defaulted Forge registry
            // such as items returns its default key.
            return null;
        }

        @Override
        public Set<ResourceLocation> getKeys() {
            return values.keySet();
        }
    }
}
