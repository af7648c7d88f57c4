// Stand-in for Blaze3D's InputConstants: which keys are held down (the stand-in holds them, no keyboard).
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    private static final Set<Integer> HELD = new HashSet<>();

    public static boolean isKeyDown(int key) { return HELD.contains(key); }

    /** Stand-in: press or release a key (340 / 344 = left / right Shift). */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }

    private InputConstants() {}
}
