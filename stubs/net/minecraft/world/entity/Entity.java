// Stand-in for Minecraft's Entity: position, rotation, tags and saved data of a thing in a level; no physics.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = new Vec3(0.0, 0.0, 0.0);
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData = new CompoundTag();
    private boolean glowing;
    private boolean removed;
    public int f_19797_;
    public boolean f_19862_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 m_20182_() {
        return new Vec3(x, y, z);
    }

    public BlockPos m_20183_() {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public AABB m_20191_() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    public double m_20280_(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public void m_6021_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6021_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /**
     * The movement is added straight to the position, with no collision checks, so nothing here
     * sets the collision flag; Minecraft's move stops at blocks and updates that flag.
     */
    public void m_6478_(MoverType type, Vec3 movement) {
        m_6021_(x + movement.f_82479_, y + movement.f_82480_, z + movement.f_82481_);
    }

    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    public Set<String> getTags() {
        return tags;
    }

    public void m_146915_(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean hasGlowingTag() {
        return glowing;
    }

    public void m_146870_() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_5833_() {
        return false;
    }

    /**
     * Only the one block at the entity's feet is checked, against a single water state; Minecraft
     * uses the fluid contact found over the whole bounding box during the tick.
     */
    public boolean m_20069_() {
        return level.m_8055_(m_20183_()) == BlockState.WATER;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public MinecraftServer m_20194_() {
        return level.m_7654_();
    }

    public boolean m_20310_(int level) {
        return false;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /**
     * Only position, rotation, UUID, tags, ForgeData and Glowing are written, so motion is lost on
     * a save and load; Minecraft's save also writes motion, fall distance, fire, air and more.
     */
    public CompoundTag m_20240_(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.m_128365_("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128362_("UUID", uuid);
        ListTag tagList = new ListTag();
        tags.forEach(value -> tagList.add(StringTag.valueOf(value)));
        tag.m_128365_("Tags", tagList);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        tag.putBoolean("Glowing", glowing);
        return tag;
    }

    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            m_6021_(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        ListTag rotation = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            yRot = rotation.getFloat(0);
            xRot = rotation.getFloat(1);
        }
        if (tag.m_128403_("UUID")) {
            uuid = tag.m_128342_("UUID");
        }
        if (tag.m_128441_("Tags")) {
            tags.clear();
            tag.m_128437_("Tags", Tag.TAG_STRING).forEach(value -> tags.add(value.getAsString()));
        }
        if (tag.m_128425_("ForgeData", Tag.TAG_COMPOUND)) {
            persistentData = tag.getCompound("ForgeData").m_6426_();
        }
        glowing = tag.getBoolean("Glowing");
    }

    /** Plain helper for the server's tick: counts the entity's age. */
    public void baseTick() {
        // Only this counter moves; Minecraft's baseTick also updates fire, fluid contact, portal
        // time and other per-tick state.
        f_19797_++;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + type + "'/" + uuid + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
