// Part of the stand-in game: reads resource files from every classpath root (folders and jars),
// as Minecraft reads assets and data packs.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Collects matching files as UTF-8 text from every classpath copy of the root folder. In a jar,
 * every entry is matched, not only those under the root. Folder files are named relative to the
 * root's parent, using forward slashes. A later root replaces an earlier file with the same name.
 */
public final class Resources {
    /** Every resource below the root folder whose path matches the pattern: path -> text. */
    public static Map<String, String> read(String root, String pathPattern) {
        Pattern pattern = Pattern.compile(pathPattern);
        Map<String, String> found = new LinkedHashMap<>();
        try {
            Enumeration<URL> roots = Thread.currentThread().getContextClassLoader().getResources(root);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("jar")) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (var entries = jar.entries(); entries.hasMoreElements(); ) {
                            String name = entries.nextElement().getName();
                            if (pattern.matcher(name).matches()) {
                                found.put(name, new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                } else {
                    Path base = Path.of(url.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(Path.of(url.toURI()))) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String name = base.relativize(file).toString().replace('\\', '/');
                            if (pattern.matcher(name).matches()) found.put(name, Files.readString(file));
                        }
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return found;
    }

    private Resources() {}
}
