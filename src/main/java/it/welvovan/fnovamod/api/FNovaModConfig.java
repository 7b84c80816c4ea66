package it.welvovan.fnovamod.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.welvovan.fnovamod.FNovaMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.minecraftforge.fml.common.Loader;

/**
 * Configurazione persistente di FNovaMod.
 * Salvata in {@code fnovamod.json} nella cartella config, creata con default
 * al primo avvio.
 */
public class FNovaModConfig {

    /** Base URL del backend. */
    public String apiBase       = "https://api.worlds-backend.example";

    /** Token statico, inviato come X-Token quando non c'e' una sessione. */
    public String token         = "";

    /** Host e porta del relay (modalita' tunnel). */
    public String relayHost     = "relay.worlds-backend.example";
    public int    relayPort     = 7000;
    public String relayToken   = "";

    /** Quanti minuti tra un autosave automatico e l'altro. */
    public int    autosaveMinutes = 10;

    /** Posizione dell'overlay HUD. */
    public String hudCorner     = "top-left";

    private static FNovaModConfig INSTANCE;

    public static FNovaModConfig get() {
        if (INSTANCE == null) INSTANCE = load();
        return INSTANCE;
    }

    public static synchronized void reload() {
        INSTANCE = load();
    }

    private static FNovaModConfig load() {
        File dir  = Loader.instance().getConfigDir();
        File file = new File(dir, "fnovamod.json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        if (!file.exists()) {
            FNovaModConfig def = new FNovaModConfig();
            try (FileWriter w = new FileWriter(file)) {
                // Nel file di default token e relayToken non vengono scritti;
                // apiBase e relayHost/Port restano.
                FNovaModConfig pub = new FNovaModConfig();
                pub.token      = null;
                pub.relayToken = null;
                gson.toJson(pub, w);
                FNovaMod.LOGGER.info("[FNovaMod] config default scritto in "
                        + file.getAbsolutePath()
                        + " - fai login con Discord dal menu Welvovan Worlds.");
            } catch (Exception e) {
                FNovaMod.LOGGER.error("[FNovaMod] impossibile scrivere config default", e);
            }
            return def;
        }

        try (FileReader r = new FileReader(file)) {
            FNovaModConfig cfg = gson.fromJson(r, FNovaModConfig.class);
            if (cfg == null) cfg = new FNovaModConfig();
            if (cfg.apiBase == null || cfg.apiBase.isEmpty()) {
                cfg.apiBase = "https://api.worlds-backend.example";
            }
            if (cfg.token == null || cfg.token.isEmpty()) {
                FNovaMod.LOGGER.warn("[FNovaMod] token API mancante in "
                        + file.getAbsolutePath());
            }
            return cfg;
        } catch (Exception e) {
            FNovaMod.LOGGER.error("[FNovaMod] errore lettura config, uso default", e);
            return new FNovaModConfig();
        }
    }
}
