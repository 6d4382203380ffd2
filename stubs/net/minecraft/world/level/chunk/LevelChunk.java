// Stand-in for Minecraft's LevelChunk: a loaded chunk, known by its position only.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    public LevelChunk(ChunkPos pos) {
    }
}
