// Stand-in for Minecraft's Minecraft: the one client of this process (screens, font, player, level).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;
    /**
     * Minecraft holds the screen itself; its Gui draws the HUD.
     */
    public final Gui gui = new Gui();
    public final Font font = new Font();
    /** Set by the game when a player joins; null before. */
    public LocalPlayer player;
    /** Set by the game when a player joins; null before. */
    public ClientLevel level;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }

    public SoundManager getSoundManager() { return soundManager; }

    /** One thread: the task runs at once. */
    public void execute(Runnable task) { task.run(); }
}
