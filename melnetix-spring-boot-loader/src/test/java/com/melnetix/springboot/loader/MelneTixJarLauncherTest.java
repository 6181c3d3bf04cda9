/*
 * Tests the loader module. It checks that MelneTixAppClassloader loads from its own URLs first and
 * fails for unknown classes. It also checks that MelneTixJarLauncher logs a class-path archive
 * matching both name patterns only once, as middleware.
 */
package com.melnetix.springboot.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.loader.archive.Archive;
import org.springframework.boot.loader.archive.ExplodedArchive;

class MelneTixJarLauncherTest {

    @Test
    void loadsFromItsOwnUrlsFirstAndFailsForAClassFoundNowhere() throws Exception {
        URL testClasses = MelneTixJarLauncherTest.class.getProtectionDomain().getCodeSource().getLocation();
        try (MelneTixAppClassloader loader = new MelneTixAppClassloader(new URL[] { testClasses },
                MelneTixJarLauncherTest.class.getClassLoader())) {
            // The class is also visible to the parent, yet the loader defines its own copy from
            // its URL, which proves its own URLs are searched first.
            assertSame(loader, loader.loadClass(MelneTixJarLauncherTest.class.getName()).getClassLoader());
            // A class not in those URLs still resolves to the single String class of the JVM.
            assertSame(String.class, loader.loadClass("java.lang.String"));
            assertThrows(ClassNotFoundException.class, () -> loader.loadClass("com.melnetix.NoSuchClass"));
        }
    }

    @Test
    void aJarMatchingBothPrefixListsCountsAsMiddlewareOnly(@TempDir Path dir) throws Exception {
        // The directory path contains both a starter jar name and an embed jar name.
        File both = Files.createDirectories(dir.resolve(
                "BOOT-INF/lib/melnetix-spring-boot-starter-1/BOOT-INF/lib/melnetix-embed-1")).toFile();
        String path = new ExplodedArchive(both).getUrl().getPath();
        new MelneTixJarLauncher() {
            @Override
            protected List<Archive> getClassPathArchives() {
                return List.of(new ExplodedArchive(both));
            }

            @Override
            protected String getMainClass() {
                return "none";
            }

            // Empty launch, so no application is started and only what the launcher logs before it
            // is checked.
            @Override
            protected void launch(String[] args, String mainClass, ClassLoader classLoader) {
            }
        }.launch(new String[0]);
        List<String> log = Files.readAllLines(Path.of("MelneTixJarLauncher.log"));
        assertEquals(1, log.stream().filter((line) -> line.contains(path)).count());
        // The log in the working directory must mention the path once, on the middleware line.
        assertEquals(1, log.stream().filter((line) -> line.contains(path) && line.contains("middleWareClassPathArchive")).count());
    }

}
