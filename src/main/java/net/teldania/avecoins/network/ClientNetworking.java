/*
 * Sends serverbound payloads from the client, and drops with an error log any payload whose action
 * or data exceeds the payload's limits.
 */
package net.teldania.avecoins.network;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.teldania.avecoins.AvecoinsMod;

public final class ClientNetworking {
    public static void send(ServerboundAvecoinsPayload payload) {
        // The action is measured in characters but the data in UTF-8 bytes, so 1,000 "é"
        // characters count as 2,000.
        if (payload.action().length() > ServerboundAvecoinsPayload.MAX_ACTION_LENGTH
            || payload.data().getBytes(StandardCharsets.UTF_8).length > ServerboundAvecoinsPayload.MAX_DATA_LENGTH) {
            AvecoinsMod.LOGGER.error("Refused oversized AVECOINS serverbound payload '{}'", payload.action());
            return;
        }
        ClientPlayNetworking.send(payload);
    }

    private ClientNetworking() {}
}
