/*
 * Keeps one configuration object in memory, backed by a JSON file. Each value passes through the
 * validate function before it becomes current, both when read and when saved, and a failed read or
 * save leaves the previous value in place. Saves write a sibling .tmp file and move it over the
 * target, atomically when the file system allows. The static helpers reject lenient JSON, trailing
 * data and top-level fields the target class doesn't declare.
 */
package net.teldania.avecoins.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.teldania.avecoins.AvecoinsMod;

/** One JSON file, validated on every read and write, replaced atomically when saved. */
public final class AtomicJsonStore<T> {
    /**
     * This instance is shared by every store. Pretty printing keeps the files readable, and with
     * HTML escaping off, characters such as < and = are written as themselves.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Path path;
    private final Class<T> type;
    private final Supplier<T> defaults;
    private final UnaryOperator<T> validate;
    /**
     * This holds the raw, unvalidated defaults until load or reload runs.
     */
    private T current;

    public AtomicJsonStore(Path path, Class<T> type, Supplier<T> defaults, UnaryOperator<T> validate) {
        this.path = path;
        this.type = type;
        this.defaults = defaults;
        this.validate = validate;
        this.current = defaults.get();
    }

    public static Gson gson() {
        return GSON;
    }

    /** Throws unless the text is exactly one strict JSON value. */
    public static void requireStrictJson(String json) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            // Strict mode rejects comments, single quotes and unquoted names.
            reader.setStrictness(Strictness.STRICT);
            JsonParser.parseReader(reader);
            // A single parse stops after the first value, so without this peek, text such as {}{}
            // would pass.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("Unexpected data after the JSON value");
            }
        } catch (IOException exception) {
            throw new JsonParseException(exception);
        }
    }

    /** Parses strict JSON into the type; an object may only hold fields the type declares. */
    public static <X> X parseStrict(String json, Class<X> type) {
        requireStrictJson(json);
        JsonElement element = JsonParser.parseString(json);
        if (element.isJsonObject()) {
            // Only top-level keys are checked, and only against public fields (getField sees
            // public and inherited public fields). Nested objects are not checked.
            for (String field : element.getAsJsonObject().keySet()) {
                try {
                    type.getField(field);
                } catch (NoSuchFieldException exception) {
                    throw new JsonParseException("Unexpected field: " + field);
                }
            }
        }
        X value = GSON.fromJson(element, type);
        // The JSON literal null parses to null, which is rejected here.
        if (value == null) throw new JsonParseException("Expected a JSON value");
        return value;
    }

    /** Reads the file; a missing file gets the defaults written out, a bad one leaves the defaults in memory. */
    public void load() {
        // reload has already logged the failure. If the file was missing and writing the defaults
        // failed, this also falls back to the validated defaults.
        if (!reload()) {
            current = validate.apply(defaults.get());
        }
    }

    public T get() {
        return current;
    }

    public boolean save(T candidate) {
        try {
            // Validation runs before writing, so a candidate that throws changes neither the file
            // nor current. Current is replaced only after the write succeeds.
            T validated = validate.apply(candidate);
            write(validated);
            current = validated;
            return true;
        } catch (IOException | RuntimeException exception) {
            AvecoinsMod.LOGGER.error("Could not save AVECOINS file " + path, exception);
            return false;
        }
    }

    /** Reads the file again; on failure the current value stays. */
    public boolean reload() {
        // A missing file is created from the defaults. The result then reports whether that write
        // worked.
        if (Files.notExists(path)) {
            return save(defaults.get());
        }
        try {
            // Read, parse and validation failures all land in the catch below, so current keeps
            // its earlier value.
            current = validate.apply(parseStrict(Files.readString(path, StandardCharsets.UTF_8), type));
            return true;
        } catch (IOException | RuntimeException exception) {
            AvecoinsMod.LOGGER.error("Could not read AVECOINS file " + path, exception);
            return false;
        }
    }

    public Path path() {
        return path;
    }

    private void write(T value) throws IOException {
        // toAbsolutePath is needed because a bare file name has no parent.
        Files.createDirectories(path.toAbsolutePath().getParent());
        // For general.json the temporary file is general.json.tmp, in the same folder as the
        // target.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(value), StandardCharsets.UTF_8);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException exception) {
            // File systems without atomic moves get a plain replacing move instead.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
