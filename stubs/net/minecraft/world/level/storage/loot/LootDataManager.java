// Stand-in for Minecraft's LootDataManager: the loot tables read from the data packs.
package net.minecraft.world.level.storage.loot;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;

import net.minecraft.resources.ResourceLocation;

public class LootDataManager {
    private Map<ResourceLocation, LootTable> tables = Map.of();

    public void setTables(Map<ResourceLocation, JsonElement> json) {
        Map<ResourceLocation, LootTable> loaded = new LinkedHashMap<>();
        json.forEach((id, element) -> loaded.put(id, LootTable.fromJson(element.getAsJsonObject())));
        tables = loaded;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_278667_(LootDataId<T> id) {
        // Any type but loot tables gives null in this stub, whereas Minecraft also serves
        // predicates and item modifiers.
        return id.type() == LootDataType.f_278413_ ? (T) tables.get(id.location()) : null;
    }
}
