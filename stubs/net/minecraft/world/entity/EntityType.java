// Stand-in for Minecraft's EntityType: creates entities of a kind, with the attributes and brain memories that kind has.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import net.dries007.tfc.common.entities.predator.Predator;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;

public class EntityType<T extends Entity> {
    /**
     * These lists give each kind only four to six attributes; the attribute sets Minecraft gives
     * living entities are larger and also hold, among others, armor and knockback resistance.
     */
    private static final List<Attribute> LIVING = List.of(Attributes.f_22276_, Attributes.f_22279_,
            ForgeMod.STEP_HEIGHT_ADDITION.get(), ForgeMod.SWIM_SPEED.get());
    private static final List<Attribute> MOB = List.of(Attributes.f_22276_, Attributes.f_22279_,
            ForgeMod.STEP_HEIGHT_ADDITION.get(), ForgeMod.SWIM_SPEED.get(), Attributes.ATTACK_DAMAGE);
    private static final List<Attribute> FLYING_MOB = List.of(Attributes.f_22276_, Attributes.f_22279_,
            ForgeMod.STEP_HEIGHT_ADDITION.get(), ForgeMod.SWIM_SPEED.get(), Attributes.ATTACK_DAMAGE, Attributes.f_22280_);

    /**
     * ZOMBIE and PIGLIN create a plain Mob here, where Minecraft creates a Zombie and a Piglin
     * with their own behaviour.
     */
    public static final EntityType<Mob> ZOMBIE = new EntityType<>("minecraft:zombie", Mob::new, MOB, Set.of(), 0.6f, 1.95f);
    public static final EntityType<Bee> BEE = new EntityType<>("minecraft:bee", Bee::new, FLYING_MOB, Set.of(), 0.7f, 0.6f);
    public static final EntityType<Mob> PIGLIN = new EntityType<>("minecraft:piglin", Mob::new, MOB,
            Set.of(MemoryModuleType.f_26372_, MemoryModuleType.f_148206_, MemoryModuleType.f_26371_,
                    MemoryModuleType.f_26370_, MemoryModuleType.f_26383_, MemoryModuleType.f_26357_,
                    MemoryModuleType.f_26326_), 0.6f, 1.95f);
    public static final EntityType<ArmorStand> ARMOR_STAND = new EntityType<>("minecraft:armor_stand", ArmorStand::new, LIVING, Set.of(), 0.5f, 1.975f);
    public static final EntityType<Arrow> ARROW = new EntityType<>("minecraft:arrow", Arrow::new, List.of(), Set.of(), 0.5f, 0.5f);
    public static final EntityType<Entity> PLAYER = new EntityType<>("minecraft:player", null, LIVING, Set.of(), 0.6f, 1.8f);
    public static final EntityType<ItemEntity> ITEM = new EntityType<>("minecraft:item", ItemEntity::new, List.of(), Set.of(), 0.25f, 0.25f);
    public static final EntityType<Predator> DIREWOLF = new EntityType<>("tfc:direwolf", Predator::new, MOB,
            Set.of(MemoryModuleType.f_26359_, MemoryModuleType.f_26372_, MemoryModuleType.f_26370_), 1.3f, 1.2f);

    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;
    private final List<Attribute> attributes;
    private final Set<MemoryModuleType<?>> memories;
    private final float width;
    private final float height;

    public EntityType(String id, BiFunction<EntityType<T>, Level, T> factory, List<Attribute> attributes,
            Set<MemoryModuleType<?>> memories, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.attributes = attributes;
        this.memories = memories;
        this.width = width;
        this.height = height;
    }

    public T m_20615_(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public Set<MemoryModuleType<?>> getMemories() {
        return memories;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return id;
    }
}
