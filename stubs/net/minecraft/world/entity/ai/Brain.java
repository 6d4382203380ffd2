// Stand-in for Minecraft's Brain: the memories an entity type registers and their values.
package net.minecraft.world.entity.ai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Set<MemoryModuleType<?>> registered;
    private final Map<MemoryModuleType<?>, Object> values = new LinkedHashMap<>();

    public Brain(Set<MemoryModuleType<?>> registered) {
        this.registered = registered;
    }

    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        return switch (status) {
            case REGISTERED -> registered.contains(type);
            case VALUE_PRESENT -> values.containsKey(type);
            case VALUE_ABSENT -> registered.contains(type) && !values.containsKey(type);
        };
    }

    public <U> void m_21879_(MemoryModuleType<U> type, U value) {
        if (registered.contains(type)) {
            values.put(type, value);
        }
    }

    /**
     * The expiry is ignored, so the memory stays until it is erased, unlike Minecraft, where it
     * lapses after that many ticks.
     */
    public <U> void m_21882_(MemoryModuleType<U> type, U value, long expiry) {
        if (registered.contains(type)) {
            values.put(type, value);
        }
    }

    public void m_21936_(MemoryModuleType<?> type) {
        values.remove(type);
    }

    /**
     * An unregistered type gives an empty Optional here, where Minecraft throws
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) values.get(type));
    }
}
