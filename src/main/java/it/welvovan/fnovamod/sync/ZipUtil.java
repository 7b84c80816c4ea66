/*
 * Packs a directory tree into a ZIP file and extracts a ZIP file back into a directory. pack
 * checks the source and opens the archive, then hands off to the recursive packDir. packDir writes
 * an entry for each subdirectory before descending into it, skips files named session.lock, and
 * streams file bytes into a running total that drives the progress callback. unpack rejects any
 * entry whose canonical path falls outside the target directory before writing it.
 */
package it.welvovan.fnovamod.sync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Pack/unpack ZIP di cartelle. Esclude session.lock, usa
 * compressione standard.
 */
public final class ZipUtil {
    /**
     * Sets the copy buffer size and also the width of the window in which progress is reported.
     */
    private static final int BUF = 65_536;

    private ZipUtil() {}

    @FunctionalInterface
    public interface ProgressListener {
        /** byte letti dal disco (input) finora. */
        void onProgress(long bytesDone);
    }

    /** Comprime la cartella `srcDir` in `outZip`. */
    public static void pack(File srcDir, File outZip, ProgressListener progress) throws IOException {
        if (!srcDir.isDirectory()) throw new IOException("not a directory: " + srcDir);
        Path base = srcDir.toPath();
        // A one-element array lets every recursive packDir call add to the same running byte
        // total.
        long[] bytes = new long[] {0L};

        try (OutputStream fos = new BufferedOutputStream(new FileOutputStream(outZip));
             ZipOutputStream zos = new ZipOutputStream(fos)) {
            packDir(srcDir, base, zos, bytes, progress);
        }
    }

    private static void packDir(File dir, Path base, ZipOutputStream zos, long[] bytes, ProgressListener progress)
            throws IOException {
        File[] children = dir.listFiles();
        // listFiles returns null when the directory cannot be read, so that subtree is skipped
        // without an error.
        if (children == null) return;
        for (File child : children) {
            // Entry names are relative to the packed root and use forward slashes, so a Windows
            // path a\b.txt becomes a/b.txt.
            String relName = base.relativize(child.toPath()).toString().replace('\\', '/');
            if (child.isDirectory()) {
                ZipEntry dirEntry = new ZipEntry(relName + "/");
                zos.putNextEntry(dirEntry); zos.closeEntry();
                packDir(child, base, zos, bytes, progress);
                continue;
            }
            // Salta session.lock.
            String name = child.getName();
            if ("session.lock".equals(name)) continue;

            ZipEntry entry = new ZipEntry(relName);
            // Stores the file's modification time in the entry.
            entry.setTime(child.lastModified());
            zos.putNextEntry(entry);
            try (InputStream in = new BufferedInputStream(new FileInputStream(child))) {
                byte[] buf = new byte[BUF];
                int n;
                while ((n = in.read(buf)) > 0) {
                    zos.write(buf, 0, n);
                    bytes[0] += n;
                    // Reports only while the low 20 bits of the total are below BUF, which is just
                    // after each 1 MiB multiple; for example, 1,058,576 bytes leaves 10,000 and
                    // fires.
                    if (progress != null && (bytes[0] & 0xFFFFF) < BUF) progress.onProgress(bytes[0]);
                }
            }
            zos.closeEntry();
        }
    }

    /** Estrae l'archivio in `outDir`, sovrascrivendo file esistenti. */
    public static void unpack(File inZip, File outDir) throws IOException {
        if (!outDir.exists()) Files.createDirectories(outDir.toPath());
        byte[] buf = new byte[BUF];
        try (InputStream fis = new BufferedInputStream(new FileInputStream(inZip));
             ZipInputStream zis = new ZipInputStream(fis)) {
            // The canonical root is resolved once and compared against each entry's canonical
            // target.
            String root = outDir.getCanonicalPath();
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File target = new File(outDir, e.getName());
                // path traversal protection
                String targetPath = target.getCanonicalPath();
                // Requiring a separator after the root stops a sibling such as /out2 from passing
                // the prefix check for /out.
                if (!targetPath.equals(root) && !targetPath.startsWith(root + File.separator)) {
                    throw new IOException("entry esce dalla cartella target: " + e.getName());
                }
                if (e.isDirectory()) {
                    target.mkdirs();
                } else {
                    File parent = target.getParentFile();
                    if (parent != null) parent.mkdirs();
                    // FileOutputStream truncates any existing file, which is how extraction
                    // overwrites files.
                    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                        int n;
                        while ((n = zis.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
                // Closes the current entry so getNextEntry moves on to the next one.
                zis.closeEntry();
            }
        }
    }
}
