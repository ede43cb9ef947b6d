package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;

/**
 * Migrates data from a legacy data folder that sits next to the current one.
 *
 * If a known legacy folder exists and the current folder does not, the legacy
 * folder is moved into place. Otherwise, or if the move fails, the missing files
 * are copied over and the legacy folder is removed. Afterwards a fixed set of
 * text replacements is applied to a set of known files in the data folder.
 */
public final class LegacyDataMigrator {

    private static final String[] strings = {
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    private static final String[] legacyNames = { strings[2], strings[7] };

    private static final String[] configFileNames =
        { strings[8], strings[9], strings[10], strings[11], strings[12] };

    private LegacyDataMigrator() {
    }

    /**
     * Detects and migrates a legacy data folder, if present.
     * Never throws: migration problems are logged as warnings.
     */
    public static void migrate(Main plugin) {
        try {
            run(plugin);
        } catch (Throwable t) {
            plugin.getLogger().warning("[GhostAC] Legacy data migration failed: " + t.getMessage());
        }
    }

    private static void run(Main plugin) throws IOException {
        File current = plugin.getDataFolder().getAbsoluteFile();
        File parent = current.getParentFile();
        if (parent == null) {
            return;
        }

        File legacy = findLegacyFolder(parent, current);
        if (legacy == null) {
            return;
        }

        plugin.getLogger().info("[GhostAC] Legacy data folder detected, migrating: " + legacy.getName());

        boolean moved = false;
        if (!current.exists()) {
            try {
                Files.move(legacy.toPath(), current.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
                moved = true;
            } catch (IOException moveFailed) {
                // Fall back to a copy + delete below.
            }
        }

        if (!moved) {
            moved = copyTree(legacy.toPath(), current.toPath());
            if (!moved) {
                plugin.getLogger().warning("[GhostAC] Migration incomplete, legacy folder kept untouched.");
                return;
            }
            if (!deleteTree(legacy.toPath())) {
                plugin.getLogger().warning("[GhostAC] Data migrated but the legacy folder could not be fully removed.");
            }
        }

        rewriteConfigFiles(current);
        plugin.getLogger().info("[GhostAC] Legacy data migration completed.");
    }

    private static File findLegacyFolder(File parent, File current)
            throws IOException {
        File[] siblings = parent.listFiles(File::isDirectory);
        if (siblings == null) {
            return null;
        }
        Path currentPath = current.toPath().toAbsolutePath().normalize();
        for (File sibling : siblings) {
            if (!isLegacyName(sibling.getName())) {
                continue;
            }
            Path siblingPath = sibling.toPath().toAbsolutePath().normalize();
            if (siblingPath.equals(currentPath)) {
                continue;
            }
            return sibling;
        }
        return null;
    }

    private static boolean isLegacyName(String name) {
        for (String legacyName : legacyNames) {
            if (name.equalsIgnoreCase(legacyName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean copyTree(final Path source, final Path target) {
        final boolean[] ok = new boolean[1];
        ok[0] = true;
        try {
            Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir,
                        BasicFileAttributes attrs) {
                    try {
                        Path destination = target.resolve(source.relativize(dir).toString());
                        Files.createDirectories(destination);
                    } catch (IOException e) {
                        ok[0] = false;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file,
                        BasicFileAttributes attrs) {
                    Path destination = target.resolve(source.relativize(file).toString());
                    try {
                        // Existing files in the current folder are never overwritten.
                        if (!Files.exists(destination)) {
                            Files.copy(file, destination,
                                StandardCopyOption.COPY_ATTRIBUTES);
                        }
                    } catch (IOException e) {
                        ok[0] = false;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file,
                        IOException exc) {
                    ok[0] = false;
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            return false;
        }
        return ok[0];
    }

    private static boolean deleteTree(Path root) {
        final boolean[] ok = new boolean[1];
        ok[0] = true;
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file,
                        BasicFileAttributes attrs) {
                    try {
                        Files.delete(file);
                    } catch (IOException e) {
                        ok[0] = false;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file,
                        IOException exc) {
                    ok[0] = false;
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir,
                        IOException exc) {
                    try {
                        Files.delete(dir);
                    } catch (IOException e) {
                        ok[0] = false;
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            return false;
        }
        return ok[0];
    }

    private static void rewriteConfigFiles(File folder) {
        for (String name : configFileNames) {
            Path file = new File(folder, name).toPath();
            if (!Files.isRegularFile(file)) {
                continue;
            }
            try {
                String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                String rewritten = text
                    .replace(strings[0], strings[1])
                    .replace(strings[2], strings[3])
                    .replace(strings[4], strings[1])
                    .replace(strings[5], strings[6]);
                if (!rewritten.equals(text)) {
                    Files.write(file, rewritten.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // Leave the file as-is if it cannot be read or written.
            }
        }
    }

    private static byte[] decodeBytes(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int len = b.length;
        byte[] key = new byte[16];
        int seed = -428633999;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            b[i] = (byte)(b[i] ^ key[i % 16]);
        }
        return b;
    }
}
