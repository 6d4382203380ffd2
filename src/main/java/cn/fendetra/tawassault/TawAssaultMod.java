/*
 * Forge mod entry point whose constructor registers AssaultManager.validateChunkTickets as the
 * forced chunk loading callback for this mod id.
 */
package cn.fendetra.tawassault;

import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.fml.common.Mod;

@Mod(TawAssaultMod.MOD_ID)
public final class TawAssaultMod {
    public static final String MOD_ID = "taw_assault";

    public TawAssaultMod() {
        ForgeChunkManager.setForcedChunkLoadingCallback(MOD_ID, AssaultManager::validateChunkTickets);
    }
}
