/*
 * Persists all active assaults as one SavedData entry named taw_assault_raids, keyed by assault
 * UUID in insertion order. get returns the shared instance from one level's data storage, creating
 * it empty or decoding it through load. m_7176_ writes each instance's save tag into the Assaults
 * list.
 */
package cn.fendetra.tawassault;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AssaultSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger("TAW Assault SavedData");
    private static final String DATA_NAME = "taw_assault_raids";
    private final Map<UUID, AssaultInstance> instances = new LinkedHashMap<>();

    /**
     * The entry depends only on the server, so every dimension shares this one map.
     */
    public static AssaultSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                AssaultSavedData::load,
                AssaultSavedData::new,
                DATA_NAME);
    }

    public static AssaultSavedData load(CompoundTag tag) {
        AssaultSavedData data = new AssaultSavedData();
        // 10 = compound tag
        ListTag list = tag.m_128437_("Assaults", 10);
        for (Tag element : list) {
            if (element instanceof CompoundTag instanceTag) {
                // Each entry is restored on its own: a runtime failure is logged and that assault
                // is dropped while the rest still load. If an id repeats, the later entry replaces
                // the earlier one.
                try {
                    AssaultInstance instance = AssaultInstance.load(instanceTag);
                    data.instances.put(instance.id(), instance);
                } catch (RuntimeException exception) {
                    LOGGER.error("Failed to restore an active assault", exception);
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (AssaultInstance instance : instances.values()) {
            list.add(instance.save());
        }
        tag.m_128365_("Assaults", list);
        return tag;
    }

    /**
     * Live map. SavedData only writes when marked dirty, so callers that change the map must mark
     * this object dirty.
     */
    public Map<UUID, AssaultInstance> instances() {
        return instances;
    }
}
