package net.teldania.avecoins;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import standin.Client;
import standin.Game;

/** Boots the stand-in game with the mod in a fresh folder, as a player starts single-player. */
final class TestGame {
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
            Thread.currentThread().interrupt();
        }
    }

    static boolean click(String label) {
        pause(60);
        return Client.click(label);
    }

    static void command(ServerPlayer player, String line) {
        pause(60);
        Game.command(player, line);
    }

    private TestGame() {}
}
