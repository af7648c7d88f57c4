// Stand-in for Minecraft's NarrationElementOutput: where a widget puts what the narrator would say.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
    void add(String narration);
}
