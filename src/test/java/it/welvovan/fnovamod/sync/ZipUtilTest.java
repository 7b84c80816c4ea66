/*
 * Checks that ZipUtil round-trips a save folder: pack leaves out session.lock, and unpack rebuilds
 * the nested tree. It also checks that unpack throws an IOException naming the problem for an
 * entry whose path climbs out of the target folder, and that nothing gets written outside it.
 */
package it.welvovan.fnovamod.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packSkipsSessionLockAndUnpackGivesTheTreeBack() throws IOException {
        File save = tmp.newFolder("save");
        write(new File(save, "level.dat"), "livello");
        write(new File(save, "region/r.0.0.mca"), "regione");
        write(new File(save, "session.lock"), "lock");
        File zip = tmp.newFile("save.zip");
        ZipUtil.pack(save, zip, null);

        File out = tmp.newFolder("out");
        ZipUtil.unpack(zip, out);
        assertEquals("livello", read(new File(out, "level.dat")));
        assertEquals("regione", read(new File(out, "region/r.0.0.mca")));
        // session.lock is missing after unpack, which shows that pack left it out of the archive.
        assertFalse(new File(out, "session.lock").exists());
    }

    @Test
    public void unpackRefusesAnEntryLeavingTheTarget() throws IOException {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            // ../fuori.txt would resolve to the temporary root, one level above the target folder.
            z.putNextEntry(new ZipEntry("../fuori.txt"));
            z.write(1);
        }
        File out = tmp.newFolder("target");
        try {
            ZipUtil.unpack(zip, out);
            fail("entry fuori dalla cartella accettata");
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("esce dalla cartella"));
        }
        // Nothing was written where the rejected entry pointed.
        assertFalse(new File(tmp.getRoot(), "fuori.txt").exists());
    }

    private static void write(File f, String text) throws IOException {
        // Parent folders are created first, so nested paths such as region/r.0.0.mca can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
