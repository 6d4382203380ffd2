// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment and a Brain; no combat.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class LivingEntity extends Entity {
    /** Ticks a dead entity stays in the level, as in the game. */
    public static final int DEATH_TICKS = 20;
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new LinkedHashMap<>();
    private final Brain<?> brain;
    private float health;
    public int deathTime;

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        type.getAttributes().forEach(attribute -> attributes.put(attribute, new AttributeInstance(attribute)));
        brain = new Brain<>(type.getMemories());
        health = m_21233_();
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0f, Math.min(m_21233_(), health));
    }

    public float getHealth() {
        return health;
    }

    public float m_21233_() {
        // With no max-health attribute on the entity type this stub returns 20, where Minecraft's
        // attribute lookup throws for a missing attribute.
        AttributeInstance maxHealth = attributes.get(Attributes.f_22276_);
        return maxHealth == null ? 20.0f : (float) maxHealth.getValue();
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0f;
    }

    /**
     * Stores the effect under its type, replacing any earlier one, and always returns true;
     * Minecraft can refuse an effect and merges it with one already active.
     */
    public boolean m_7292_(MobEffectInstance effect) {
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public Map<MobEffect, MobEffectInstance> getActiveEffects() {
        return effects;
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public Brain<?> m_6274_() {
        return brain;
    }

    public void m_6598_(Player player) {
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (health <= 0.0f && ++deathTime >= DEATH_TICKS) {
            m_146870_();
        }
    }

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        // Only attribute base values and health are written here; unlike Minecraft, attribute
        // modifiers and active effects are not saved.
        ListTag saved = new ListTag();
        attributes.forEach((attribute, instance) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Name", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(attribute)));
            entry.putDouble("Base", instance.getBaseValue());
            saved.add(entry);
        });
        tag.m_128365_("Attributes", saved);
        tag.putFloat("Health", health);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        for (Tag element : tag.m_128437_("Attributes", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Name"));
            AttributeInstance instance = id == null ? null : attributes.get(ForgeRegistries.ATTRIBUTES.getValue(id));
            if (instance != null) instance.m_22100_(entry.getDouble("Base"));
        }
        if (tag.m_128425_("Health", 99)) {
            m_21153_(tag.getFloat("Health"));
        }
    }
}
