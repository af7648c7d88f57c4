// The start of the stand-in game: boots it with the mod, starts the server, joins one player and
// acts as that player from standard input, printing what the screen shows after each line.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reads one command per line from UTF-8 standard input until end of input or a line "quit", and
 * hands it to Client or Game. After each line it prints the screen's class and text, then any chat
 * messages added since the last line. "print" resets the chat counter, so all chat is shown again.
 * Arguments are the operator level (default 4), the game folder (default run) and the player name
 * (default Steve).
 */
public final class Example {
    private static final String HELP = """
            /<command>          a chat command (e.g. /avecoins, /give avecoins:goldcoin 3)
            click <label>       click the button or field showing that text
            clickat <x> <y> [button]   click at GUI x y (button 0 primary, 1 secondary)
            hover <x> <y>       move the mouse (tooltips)
            type <text>         type into the focused field
            key <code>          press a key (259 Backspace, 256 Escape, 258 Tab)
            shift on|off        hold or release Shift
            hotbar <0-8>        select a hotbar slot
            slot <index> [button]   click a menu slot
            inventory           open the inventory screen
            print               print the screen and the chat
            png <file>          save the screen as PNG
            quit""";

    public static void main(String[] args) throws IOException {
        int operatorLevel = args.length > 0 ? Integer.parseInt(args[0]) : 4;
        Game.boot(Path.of(args.length > 1 ? args[1] : "run"));
        Game.startServer();
        ServerPlayer player = Game.join(args.length > 2 ? args[2] : "Steve", operatorLevel);
        System.out.println("Joined as " + player.getScoreboardName() + " (operator level " + operatorLevel + "). Commands:\n" + HELP);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int chatShown = 0;
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            String[] numbers = rest.split("\\s+");
            switch (words[0]) {
                case "" -> { }
                case "click" -> { if (!Client.click(rest)) System.out.println("No button shows \"" + rest + "\""); }
                case "clickat" -> Client.clickAt(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]),
                        numbers.length > 2 ? Integer.parseInt(numbers[2]) : Client.PRIMARY);
                case "hover" -> Client.hover(Double.parseDouble(numbers[0]), Double.parseDouble(numbers[1]));
                case "type" -> Client.type(rest);
                case "key" -> Client.key(Integer.parseInt(rest));
                case "shift" -> Client.hold(340, rest.equals("on"));
                case "hotbar" -> player.getInventory().setSelectedSlot(Integer.parseInt(rest));
                case "slot" -> Client.clickSlot(Integer.parseInt(numbers[0]), numbers.length > 1 ? Integer.parseInt(numbers[1]) : Client.PRIMARY);
                case "inventory" -> Client.openInventory();
                case "print" -> chatShown = 0;
                case "png" -> Client.savePng(Path.of(rest));
                default -> {
                    if (line.trim().startsWith("/")) Game.command(player, line.trim());
                    else System.out.println("Unknown input. Commands:\n" + HELP);
                }
            }
            System.out.println("---- screen: " + (Client.screen() == null ? "none" : Client.screen().getClass().getSimpleName()));
            if (Client.screen() != null) System.out.println(Client.screenText());
            for (Component message : player.messages.subList(chatShown, player.messages.size())) {
                System.out.println("[chat] " + message.getString());
            }
            chatShown = player.messages.size();
        }
        Game.stopServer();
    }

    private Example() {}
}
