package it.welvovan.fnovamod.manifest;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** diff: le mod dell'host che mancano qui o hanno un'altra versione. */
public class ManifestUtilTest {

    @Test
    public void diffKeepsMissingAndOtherVersionsOnly() {
        // Qui girano minecraft 1.10.2 e forge 12.18.3.2511 (Loader dello stand-in)
        List<ManifestUtil.ModEntry> diff = ManifestUtil.diff(Arrays.asList(
                new ManifestUtil.ModEntry("minecraft", "1.10.2"),
                new ManifestUtil.ModEntry("forge", "12.18.2.2099"),
                new ManifestUtil.ModEntry("jei", "3.14.7")));
        // minecraft matches the running 1.10.2 and is dropped. forge differs (2099 against 2511)
        // and jei is missing. The order follows the host list.
        assertEquals(2, diff.size());
        assertEquals("forge", diff.get(0).modid);
        assertEquals("jei", diff.get(1).modid);
    }
}
