/*
 * Holds the general settings. The validator copies them into a new object, trims strings, fills in
 * defaults, and throws on a command name or shop name it can't accept.
 */
package net.teldania.avecoins.config;

import java.util.regex.Pattern;

public final class GeneralConfig {
    public static final String DEFAULT_SHOP_NAME = "AVESHOP";
    /**
     * Lowercase letters, digits, underscore and hyphen, 1 to 32 characters long. For example,
     * "my-shop" passes, while "Shop" and "my shop" fail.
     */
    private static final Pattern COMMAND_NAME = Pattern.compile("[a-z0-9_-]{1,32}");

    public boolean shopEnabled = true;
    public boolean automaticCoinConversion = true;
    public String customShopCommand = "";
    public String shopName = DEFAULT_SHOP_NAME;

    public static GeneralConfig validate(GeneralConfig input) {
        GeneralConfig output = new GeneralConfig();
        output.shopEnabled = input.shopEnabled;
        output.automaticCoinConversion = input.automaticCoinConversion;
        // An all-space value trims to "", which means no alias and skips the pattern check.
        output.customShopCommand = input.customShopCommand == null ? "" : input.customShopCommand.trim();
        if (!output.customShopCommand.isEmpty() && !COMMAND_NAME.matcher(output.customShopCommand).matches()) {
            throw new IllegalArgumentException("Invalid custom shop command: " + output.customShopCommand);
        }
        // The 48-character limit is checked after trimming. A null or blank name becomes the
        // default.
        output.shopName = input.shopName == null || input.shopName.isBlank() ? DEFAULT_SHOP_NAME : input.shopName.trim();
        if (output.shopName.length() > 48) {
            throw new IllegalArgumentException("Shop name exceeds 48 characters");
        }
        return output;
    }
}
