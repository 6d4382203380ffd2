// Stand-in for Minecraft's Registry: marks the type of a registry's key.
package net.minecraft.core;

public interface Registry<T> {
}
