package com.caldato.hangupbonus;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * Runs the plug-in on the stand-in server, as its console would: console lines in, printed text
 * out. A restart is stop, then start again on the same plugins folder.
 */
final class Harness {
    final Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    HangUpBonus plugin;

    /**
     * @param config config.yml lines written before the first start, under ConfigVersion 1.0.0
     */
    Harness(Path dir, String... config) throws IOException {
        this.dir = dir;
        if (config.length > 0) {
            write("config.yml", "ConfigVersion: \"1.0.0\"\n" + String.join("\n", config) + "\n");
        }
    }

    void write(String file, String text) throws IOException {
        Path path = dir.resolve("HangUpBonus").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    String read(String file) throws IOException {
        return Files.readString(dir.resolve(file));
    }

    String start() throws Exception {
        int from = out.size();
        server = new StandInServer(new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (HangUpBonus) server.start(Harness.class.getClassLoader(), dir.toFile());
        return since(from);
    }

    /**
     * Runs console lines and returns what they printed; no message may be missing from the
     * language files.
     */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) {
            server.handle(line);
        }
        return since(from);
    }

    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private String since(int from) {
        String text = new String(out.toByteArray(), from, out.size() - from, StandardCharsets.UTF_8);
        assertFalse(text.contains("[Missing") || text.contains("[Language Error]"), text);
        return text;
    }
}
