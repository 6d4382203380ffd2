// Stand-in for Minecraft's MemoryStatus: what a Brain memory check asks for.
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT, VALUE_ABSENT, REGISTERED
}
