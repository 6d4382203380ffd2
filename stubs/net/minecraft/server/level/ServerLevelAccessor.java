// Stand-in for Minecraft's ServerLevelAccessor: a server-side level that entities are added to.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public interface ServerLevelAccessor {
    void m_47205_(Entity entity);
}
