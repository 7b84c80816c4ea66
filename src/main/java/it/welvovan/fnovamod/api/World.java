/*
 * Holds one world record as decoded from the API, with public fields named after the payload keys,
 * and turns it into a single label for the picker. displayLine chooses one of three bracketed
 * suffixes from the world's state, and two private helpers format the size and the age of the last
 * sync.
 */
package it.welvovan.fnovamod.api;

/** Dati di un mondo restituiti dall'API. */
public class World {
    public String id;
    public String name;
    public String owner;
    public Double created_at;
    public String minecraft_version;
    public String mod_loader;
    public long size;
    public boolean has_data;
    public boolean locked;
    public String host;
    public String address;
    public String join_url;
    public String subdomain;
    public Double last_synced_at;
    public String last_synced_by;
    public boolean auto_approve;
    public int pending_requests;
    public String your_role;
    public boolean you_can_delete;
    public boolean you_can_manage;

    /** Riga formattata per il picker. */
    public String displayLine() {
        StringBuilder sb = new StringBuilder();
        sb.append(name != null ? name : id);
        // A locked world with a null host falls through to the new or size branches instead.
        if (locked && host != null) {
            sb.append(" [").append(host).append(" sta giocando]");
        } else if (!has_data) {
            sb.append(" [nuovo]");
        } else {
            sb.append(" [").append(humanSize(size));
            if (last_synced_by != null) sb.append(" - ").append(last_synced_by);
            if (last_synced_at != null) sb.append(" ").append(humanAgo());
            sb.append("]");
        }
        return sb.toString();
    }

    private String humanAgo() {
        if (last_synced_at == null) return "";
        // last_synced_at is treated as epoch seconds, so it is scaled to millis before
        // subtracting; for example 90 seconds ago yields "1m fa".
        long ms = System.currentTimeMillis() - (long)(last_synced_at * 1000);
        long s = ms / 1000;
        if (s < 60) return s + "s fa";
        long m = s / 60;
        if (m < 60) return m + "m fa";
        long h = m / 60;
        if (h < 24) return h + "h fa";
        return (h / 24) + "g fa";
    }

    /**
     * Each unit step truncates by integer division, so 1536 bytes gives "1KB"; only gigabytes keep
     * one decimal, so 1610612736 gives "1.5GB".
     */
    private static String humanSize(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024*1024) return bytes / 1024 + "KB";
        if (bytes < 1024*1024*1024) return bytes / (1024*1024) + "MB";
        return String.format("%.1fGB", bytes / (1024.0*1024*1024));
    }
}
