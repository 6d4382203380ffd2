// Stand-in for brigadier's Message: a text that a command error or suggestion carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
