/*
 * Receives mod payloads from the server, records whether the shop is enabled, and hands each
 * payload to ClientScreenDispatcher, all on the client thread; the inventory shop tab reads the
 * flag through isShopEnabled.
 */
package net.teldania.avecoins.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.teldania.avecoins.AvecoinsMod;
import net.teldania.avecoins.config.AtomicJsonStore;
import net.teldania.avecoins.network.ClientboundAvecoinsPayload;

public final class ClientPayloadRouter {
    /**
     * Volatile so a read from another thread sees the latest write; it stays false until a payload
     * carrying the flag arrives.
     */
    private static volatile boolean shopEnabled;

    private ClientPayloadRouter() {
    }

    public static void handle(ClientboundAvecoinsPayload payload) {
        Minecraft.getInstance().execute(() -> {
            try {
                AtomicJsonStore.requireStrictJson(payload.data());
                // Open payloads carry enabled at the top level, sync and result payloads inside
                // snapshot; any other action leaves the flag unchanged.
                if (payload.action().equals("open_shop") || payload.action().equals("open_shop_admin") || payload.action().equals("open_shop_history")) {
                    JsonObject object = JsonParser.parseString(payload.data()).getAsJsonObject();
                    shopEnabled = object.get("enabled").getAsBoolean();
                } else if (payload.action().equals("shop_sync") || payload.action().equals("purchase_result") || payload.action().equals("sale_result")) {
                    JsonObject object = JsonParser.parseString(payload.data()).getAsJsonObject();
                    JsonObject snapshot = object.getAsJsonObject("snapshot");
                    shopEnabled = snapshot.get("enabled").getAsBoolean();
                } else if (payload.action().equals("shop_state")) {
                    shopEnabled = JsonParser.parseString(payload.data()).getAsJsonObject().get("enabled").getAsBoolean();
                }
                // Runs after the flag update, so screens rebuilt by the dispatcher see the new
                // value.
                ClientScreenDispatcher.handle(payload.action(), payload.data());
            } catch (RuntimeException exception) {
                // Malformed JSON or a missing field throws before or during dispatch; the payload
                // is logged and the rest of its handling is skipped.
                AvecoinsMod.LOGGER.error("Could not handle client payload {}", payload.action(), exception);
            }
        });
    }

    public static boolean isShopEnabled() {
        return shopEnabled;
    }
}
