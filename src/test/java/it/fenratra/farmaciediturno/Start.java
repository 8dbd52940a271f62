/*
 * Runs one first-launch search under Robolectric against PharmacySites and prints either the
 * dialog shown or one line per card. The data and prov system properties choose the data file and
 * province, defaulting to stubs/pharmacies.tsv and Sassari (SS).
 */
package it.fenratra.farmaciediturno;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.PharmacySites;

/**
 * The start, not a test: runs the app under Robolectric against the stand-in sites, picks the
 * province given as -Dprov in the first-launch picker and prints what the screen then shows.
 * -Ddata names another data file for the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        PharmacySites sites = new PharmacySites(Paths.get(System.getProperty("data", "stubs/pharmacies.tsv")));
        try {
            MainActivity main = AppDriver.firstSearch(System.getProperty("prov", "Sassari (SS)"));
            String dialog = AppDriver.dialog();
            if (dialog != null) {
                System.out.println(dialog);
            } else {
                for (String card : AppDriver.cards(main)) {
                    System.out.println(card);
                }
            }
        } finally {
            // In finally, so the port is closed even when the search fails.
            sites.stop();
        }
    }
}
