/*
 * Matches only lowercased names and ignores uuid, unlike Minecraft, whose whitelist is keyed by
 * profile.
 */
package net.minecraft.server.management;

// Stand-in (stubs/) della whitelist di Minecraft 1.10.2: i nomi di whitelist.json ([{"uuid","name"}]).

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class UserListWhitelist {

    private final File file;
    private volatile Set<String> names = Collections.emptySet();

    public UserListWhitelist(File file) {
        this.file = file;
    }

    /** readSavedFile: ricarica i nomi dal file. */
    public void func_152679_g() throws IOException {
        Set<String> read = new HashSet<>();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(r).getAsJsonArray()) {
                read.add(e.getAsJsonObject().get("name").getAsString().toLowerCase());
            }
        }
        names = read;
    }

    public boolean contains(String name) {
        return names.contains(name.toLowerCase());
    }
}
