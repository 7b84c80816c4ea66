/*
 * Keeps the login session as a lazily loaded singleton backed by a pretty-printed JSON file in the
 * Forge config directory. The first get() reads the file, and later calls reuse that instance.
 * save() stamps the time and overwrites the file. clear() empties the fields, deletes the file and
 * drops the singleton, so the next get() finds no file and starts from an empty store.
 */
package it.welvovan.fnovamod.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.welvovan.fnovamod.FNovaMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.minecraftforge.fml.common.Loader;

/** Persiste JWT + dati user in file JSON in config/fnovamod-session.json. */
public class SessionStore {

    public String jwt;
    public String userId, username, globalName, avatar, mcUsername;
    public long savedAt;

    private static SessionStore INSTANCE;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static SessionStore get() {
        if (INSTANCE == null) INSTANCE = load();
        return INSTANCE;
    }

    public static boolean isLoggedIn() {
        return get().jwt != null && !get().jwt.isEmpty();
    }

    public synchronized void save() {
        // The stamp is set before writing so the file records the time of this save.
        savedAt = System.currentTimeMillis();
        try (FileWriter w = new FileWriter(file())) {
            GSON.toJson(this, w);
        } catch (Exception e) {
            FNovaMod.LOGGER.error("[FNovaMod] save session fallito", e);
        }
    }

    public synchronized void clear() {
        jwt = null; userId = null; username = null; globalName = null;
        avatar = null; mcUsername = null; savedAt = 0;
        file().delete();
        // Callers still holding the old reference see it emptied, while get() builds a new
        // instance.
        INSTANCE = null;
    }

    private static File file() {
        return new File(Loader.instance().getConfigDir(), "fnovamod-session.json");
    }

    private static SessionStore load() {
        File f = file();
        if (!f.exists()) return new SessionStore();
        try (FileReader r = new FileReader(f)) {
            SessionStore s = GSON.fromJson(r, SessionStore.class);
            // Gson yields null for an empty file, which is handled here like a missing file; read
            // errors also fall back to an empty, logged-out store.
            return s != null ? s : new SessionStore();
        } catch (Exception e) {
            FNovaMod.LOGGER.error("[FNovaMod] load session fallito", e);
            return new SessionStore();
        }
    }
}
