package net.teldania.avecoins;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor.DrawnWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import standin.Client;
import standin.Game;

/** Boots the stand-in game with the mod in a fresh folder, as a player starts single-player. */
final class TestGame {
    /**
     * Each call makes a new temporary folder, so the mod starts with no saved config or world
     * data; the folder is returned for reading saved files.
     */
    static Path boot() {
        try {
            Path folder = Files.createTempDirectory("avecoins-game");
            Game.boot(folder);
            Game.startServer();
            return folder;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** The server drops a player's requests that come within 50 ms of the previous one. */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    static boolean click(String label) {
        // 60 ms stays past the server's 50 ms drop window.
        pause(60);
        return Client.click(label);
    }

    static void command(ServerPlayer player, String line) {
        pause(60);
        Game.command(player, line);
    }

    /** Sends a request as the client's player, as the mod's screens do. */
    static void send(String action, String data) {
        pause(60);
        ClientNetworking.send(new ServerboundAvecoinsPayload(action, data));
    }

    /** Replaces the text of the screen's n-th text field, as a player clicks into it and types. */
    static void fill(int field, String text) {
        DrawnWidget drawn = Client.render().widgets().stream().filter(widget -> widget.widget() instanceof EditBox).toList().get(field);
        Client.clickAt(drawn.rectangle().x() + 2, drawn.rectangle().y() + 2, Client.PRIMARY);
        // Backspace (259) once per character of the current text.
        for (int left = ((EditBox) drawn.widget()).getValue().length(); left > 0; left--) Client.key(259);
        Client.type(text);
    }

    private TestGame() {}
}
