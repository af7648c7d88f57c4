// Stand-in for Minecraft's Language: English strings from every assets/*/lang/en_us.json on the classpath.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import standin.Resources;

public final class Language {
    private static final Map<String, String> DEFINED = new HashMap<>();
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>(DEFINED);

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            instance.loadClasspath();
        }
        return instance;
    }

    /** The stand-in game's own names for its vanilla items. */
    public static synchronized void define(String key, String text) {
        // Minecraft's Language has no define; here a classpath string overrides an earlier define,
        // but a define made after loading overrides it.
        DEFINED.put(key, text);
        if (instance != null) instance.strings.put(key, text);
    }

    public String getOrDefault(String key) { return strings.getOrDefault(key, key); }

    private void loadClasspath() {
        Resources.read("assets", "assets/[^/]+/lang/en_us\\.json").values().forEach(text ->
                JsonParser.parseString(text).getAsJsonObject().entrySet()
                        .forEach(entry -> strings.put(entry.getKey(), entry.getValue().getAsString())));
    }
}
