// Stand-in for Minecraft's ProfilerFiller: a profiler; the stand-in's records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller f_18554_ = new ProfilerFiller() {
    };
}
