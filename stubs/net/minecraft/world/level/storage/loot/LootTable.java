// Stand-in for Minecraft's LootTable: pools of weighted item entries with an optional set_count, as the game's JSON gives them.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class LootTable {
    public static final LootTable f_79105_ = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement poolJson : json.getAsJsonArray("pools")) {
            JsonObject pool = poolJson.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                JsonObject entry = entryJson.getAsJsonObject();
                // Entries of other types are dropped here, so an empty entry's weight no longer
                // takes part in the pick, unlike Minecraft.
                if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                int min = 1;
                int max = 1;
                if (entry.has("functions")) for (JsonElement function : entry.getAsJsonArray("functions")) {
                    JsonObject object = function.getAsJsonObject();
                    if (!"minecraft:set_count".equals(object.get("function").getAsString())) continue;
                    JsonElement count = object.get("count");
                    if (count.isJsonObject()) {
                        min = count.getAsJsonObject().get("min").getAsInt();
                        max = count.getAsJsonObject().get("max").getAsInt();
                    } else {
                        min = max = count.getAsInt();
                    }
                }
                entries.add(new Entry(new ResourceLocation(entry.get("name").getAsString()),
                        entry.has("weight") ? entry.get("weight").getAsInt() : 1, min, max));
            }
            // Rolls must be a plain number in this stub, whereas Minecraft also takes number
            // providers such as uniform ranges and applies bonus_rolls and pool conditions, which
            // are ignored here.
            pools.add(new Pool(pool.has("rolls") ? pool.get("rolls").getAsInt() : 1, entries));
        }
        return new LootTable(pools);
    }

    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        RandomSource random = params.getLevel().f_46441_;
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int totalWeight = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < pool.rolls() && totalWeight > 0; roll++) {
                int pick = random.m_188503_(totalWeight);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        Item item = ForgeRegistries.ITEMS.getValue(entry.item());
                        int count = entry.min() >= entry.max() ? entry.min() : random.m_216332_(entry.min(), entry.max());
                        if (item != null && count > 0) items.add(new ItemStack(item, count));
                        break;
                    }
                }
            }
        }
        return items;
    }

    private record Pool(int rolls, List<Entry> entries) {
    }

    private record Entry(ResourceLocation item, int weight, int min, int max) {
    }
}
