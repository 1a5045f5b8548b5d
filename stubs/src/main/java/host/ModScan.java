// Stand-in for the host (Minecraft 1.21.1, NeoForge 21.1, brigadier): only what this mod calls, written from its calls.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Finds the mod's classes on the classpath (the directory or jar holding the anchor class) and
 * keeps the names of those whose class file names a given type, without loading any class: the
 * loader's scan reads class files, it does not run them.
 */
final class ModScan {
    /** A class file: its binary name and bytes. */
    record ClassFile(String name, byte[] bytes) {
        /** Whether the constant pool names this type (e.g. an annotation or an interface). */
        boolean mentions(Class<?> type) {
            return indexOf(bytes, type.getName().replace('.', '/').getBytes(StandardCharsets.UTF_8)) >= 0;
        }
    }

    private ModScan() {
    }

    /** Every class file under the anchor's package (and below), sorted by name. */
    static List<ClassFile> classesOf(Class<?> anchor) {
        String pkg = anchor.getPackageName().replace('.', '/') + "/";
        List<ClassFile> out = new ArrayList<>();
        try {
            Path root = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                Path dir = root.resolve(pkg);
                TreeSet<Path> files = new TreeSet<>();
                try (Stream<Path> walk = Files.walk(dir)) {
                    walk.filter(p -> p.toString().endsWith(".class")).forEach(files::add);
                }
                for (Path file : files) {
                    String rel = root.relativize(file).toString().replace('\\', '/');
                    out.add(new ClassFile(toName(rel), Files.readAllBytes(file)));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    TreeSet<String> names = new TreeSet<>();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String n = e.nextElement().getName();
                        if (n.startsWith(pkg) && n.endsWith(".class")) {
                            names.add(n);
                        }
                    }
                    for (String n : names) {
                        try (InputStream in = jar.getInputStream(jar.getEntry(n))) {
                            out.add(new ClassFile(toName(n), in.readAllBytes()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Loads a class without initialising it. */
    static Class<?> load(String name) {
        try {
            return Class.forName(name, false, ModScan.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
