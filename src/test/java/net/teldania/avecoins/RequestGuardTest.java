/*
 * Checks how the server guards incoming shop requests. It covers permission decisions made by
 * operator level alone and then by LuckPerms nodes once installed, and refusals of requests that
 * are oversized, malformed, unknown, denied or too quick. It also covers the outbound size limit
 * on payloads sent to a player. One static player is swapped by playAs before each scenario. send
 * spaces requests 60 ms apart, and answers reports only the payloads the server added to that
 * player's received list during one request.
 */
package net.teldania.avecoins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.teldania.avecoins.client.gui.AdminShopScreen;
import net.teldania.avecoins.client.gui.DashboardScreen;
import net.teldania.avecoins.client.gui.ShopScreen;
import net.teldania.avecoins.network.ClientNetworking;
import net.teldania.avecoins.network.ClientboundAvecoinsPayload;
import net.teldania.avecoins.network.ModNetworking;
import net.teldania.avecoins.network.ServerboundAvecoinsPayload;
import standin.Client;
import standin.Game;
import standin.LuckPerms;

class RequestGuardTest {
    /**
     * The one player the client plays as; playAs makes the previous one leave before joining the
     * next.
     */
    private static ServerPlayer player;

    @BeforeAll
    static void boot() {
        TestGame.boot();
    }

    @Test
    void operatorLevelsDecideWithoutLuckPermsAndItsNodesDecideWithIt() {
        // At level 3 the shop opens but the admin shop does not, and /avecoins opens no screen at
        // all; level 4 gets the dashboard and the admin shop.
        playAs("Builder", 3);
        TestGame.command(player, "/avecoins");
        assertNull(Client.screen());
        assertEquals(List.of("open_shop"), send("request_shop", "{}"));
        assertEquals(List.of("permission_denied"), send("request_shop_admin", "{}"));
        playAs("Owner", 4);
        TestGame.command(player, "/avecoins");
        assertInstanceOf(DashboardScreen.class, Client.screen());
        assertEquals(List.of("open_shop_admin"), send("request_shop_admin", "{}"));

        // Once installed, nodes decide instead of levels: even the level-4 Owner is now denied the
        // shop. The finally block uninstalls so later tests fall back to operator levels.
        LuckPerms luckPerms = LuckPerms.install();
        try {
            assertEquals(List.of("permission_denied"), send("request_shop", "{}"));
            // avecoins.gui alone opens the dashboard but leaves its Coins tab inactive and the
            // shop still denied.
            luckPerms.grant(playAs("Viewer", 0).getUUID(), "avecoins.gui");
            TestGame.command(player, "/avecoins");
            assertFalse(Client.isActive("Coins"));
            assertEquals(List.of("permission_denied"), send("request_shop", "{}"));
            // avecoins.admin grants the Coins tab, reloading, the shop and the admin shop.
            luckPerms.grant(playAs("Admin", 0).getUUID(), "avecoins.admin");
            TestGame.command(player, "/avecoins");
            assertTrue(Client.isActive("Coins") && Client.isActive("Reload configuration"));
            assertEquals(List.of("open_shop"), send("request_shop", "{}"));
            assertInstanceOf(ShopScreen.class, Client.screen());
            assertEquals(List.of("open_shop_admin"), send("request_shop_admin", "{}"));
            // avecoins.shop.manage reaches the admin shop, yet reload_config stays denied.
            luckPerms.grant(playAs("Manager", 0).getUUID(), "avecoins.shop.manage");
            assertEquals(List.of("open_shop_admin"), send("request_shop_admin", "{}"));
            assertInstanceOf(AdminShopScreen.class, Client.screen());
            assertEquals(List.of("permission_denied"), send("reload_config", "{}"));
        } finally {
            LuckPerms.uninstall();
        }
    }

    @Test
    void requestsAreRefusedWhenTooLargeMalformedUnknownDeniedOrTooFast() {
        playAs("Guest", 0);
        // 65536 characters still gets an invalid_request answer, while 65537 gets no answer at
        // all, so the limit lies exactly between them.
        assertEquals(List.of("invalid_request"), send("request_shop", "x".repeat(65536)));
        assertEquals(List.of(), send("request_shop", "x".repeat(65537)));
        // Each input is refused: an unclosed brace, single quotes, trailing content, an array, and
        // an object with a field the request does not take. The third argument names the failing
        // input.
        for (String malformed : List.of("{", "{'a':1}", "{} {}", "[]", "{\"page\":1}")) {
            assertEquals(List.of("invalid_request"), send("request_shop", malformed), malformed);
        }
        assertEquals(List.of("invalid_request"), send("fly", "{}"));
        assertEquals(List.of("permission_denied"), send("request_dashboard", "{}"));
        // Sent at once after the previous request, without the 60 ms pause, the request gets no
        // answer at all.
        assertEquals(List.of(), answers(() -> ClientNetworking.send(new ServerboundAvecoinsPayload("request_dashboard", "{}"))));

        // The payload is exactly the maximum: the JSON prefix is 16 characters, plus maximum - 16
        // spaces. One character more is not sent and the player is told in chat instead.
        int maximum = ClientboundAvecoinsPayload.MAX_DATA_LENGTH;
        assertEquals(List.of("shop_state"), answers(() ->
                ModNetworking.send(player, "shop_state", "{\"enabled\":true}" + " ".repeat(maximum - 16))));
        assertEquals(List.of(), answers(() -> ModNetworking.send(player, "shop_state", " ".repeat(maximum + 1))));
        assertEquals("[AVECOINS] - The data is too large to send.", player.messages.getLast().getString());
    }

    /** The client's player becomes a freshly joined one. */
    private static ServerPlayer playAs(String name, int operatorLevel) {
        // Returns the joined player as well, so callers can chain getUUID.
        if (player != null) Game.leave(player);
        return player = Game.join(name, operatorLevel);
    }

    private static List<String> send(String action, String data) {
        TestGame.pause(60);
        return answers(() -> ClientNetworking.send(new ServerboundAvecoinsPayload(action, data)));
    }

    /** What the server sent the player meanwhile: each operation result's code, else the action. */
    private static List<String> answers(Runnable request) {
        // Only payloads added while request runs are counted, so the server must answer before run
        // returns.
        int before = player.received.size();
        request.run();
        // operation_result payloads are reduced to the code field of their JSON, and any other
        // payload to its action name.
        return player.received.subList(before, player.received.size()).stream()
                .map(ClientboundAvecoinsPayload.class::cast)
                .map(payload -> payload.action().equals("operation_result")
                        ? JsonParser.parseString(payload.data()).getAsJsonObject().get("code").getAsString()
                        : payload.action())
                .toList();
    }
}
