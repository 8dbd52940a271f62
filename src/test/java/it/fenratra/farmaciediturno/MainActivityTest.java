/*
 * Tests of the main screen against PharmacySites serving the test data. They cover the
 * first-launch province picker and when a later launch reads SQLite or downloads again. They also
 * cover the page shared by three provinces, the search field with its suggestions, filter and
 * online comune search, and the clear button, back arrow and settings. The connection and
 * empty-result dialogs are tested too. Expected lists are compared as names in card order.
 */
package it.fenratra.farmaciediturno;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Names of the Sassari and Nuoro province lists, in the order the cards show them.
     */
    private static final List<String> SASSARI = asList("Farmacia Catalana", "Farmacia Emiciclo");
    private static final List<String> NUORO = asList("Farmacia Ortobene", "Farmacia La Caletta");

    @Test
    public void firstLaunchAsksTheProvinceThenShowsAndSavesItsPharmacies() throws Exception {
        MainActivity main = AppDriver.launch().get();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter provinces = picker.getListView().getAdapter();
        assertEquals(8, provinces.getCount());
        assertEquals("Cagliari (CA)", provinces.getItem(0));
        assertEquals("Sassari (SS)", provinces.getItem(7));

        AppDriver.pickProvince("Sassari (SS)");
        AppDriver.settle();
        assertEquals(asList("Alghero | Farmacia Catalana | Via Carlo Alberto 8 | 079 888 | Lun 9-13",
                "Sassari | Farmacia Emiciclo | Via Roma 7 | 079 123456, 079 654321 | Lun 9-13"), AppDriver.cards(main));
        // Picking stores the province, saves both downloaded pharmacies to SQLite and records the
        // search time. The minute read defaults to -1 here, so any value of 0 or more shows it was
        // written.
        assertEquals("Sassari (SS)", prefs().getString("prov", null));
        assertEquals(2, savedPharmacies().size());
        assertTrue(prefs().getInt("search_start_at_minute", -1) >= 0);

        // Farmacia Gallura's entry has no phone field.
        chooseInSettings(main, "Olbia-Tempio (OT)");
        // The missing phone leaves that card's phone segment empty.
        assertEquals(asList("Arzachena | Farmacia Smeralda | Via Porto Cervo 12 | 0789 777 | Lun 9-13",
                "Olbia | Farmacia Gallura | Via Roma 11 |  | Lun 9-13"), AppDriver.cards(main));
    }

    @Test
    public void cagliariPageGivesEachOfCaCiVsOnlyItsOwnBlock() throws Exception {
        MainActivity main = AppDriver.firstSearch("Cagliari (CA)");
        // All three CA rows come from one page that also holds CI and VS; CI and VS then show only
        // their own rows.
        assertEquals(asList("Cagliari | Farmacia Centrale | Via Roma 1 | 070 111 | Lun 9-13",
                "Cagliari | Farmacia del Porto | Via Sassari 3 | 070 333 | Lun 9-13",
                "Quartu Sant'Elena | Farmacia Poetto | Viale Colombo 2 | 070 222 | Lun 9-13"), AppDriver.cards(main));
        chooseInSettings(main, "Carbonia-Iglesias (CI)");
        assertEquals(asList("Farmacia Monteponi"), names(main));
        chooseInSettings(main, "Medio Campidano (VS)");
        assertEquals(asList("Farmacia Montevecchio", "Farmacia Castello"), names(main));
        // None of these three searches saved anything to SQLite.
        assertTrue(savedPharmacies().isEmpty());
    }

    @Test
    public void laterLaunchReadsARecentSearchFromSqliteButAlwaysDownloadsCagliari() throws Exception {
        // A search ten minutes old is read from SQLite, so only the entry relaunch saved shows,
        // which no site lists. Cagliari downloads even so.
        assertEquals(asList("Farmacia in archivio"), names(relaunch("Sassari (SS)", 10)));
        assertEquals(asList("Farmacia Centrale", "Farmacia del Porto", "Farmacia Poetto"),
                names(relaunch("Cagliari (CA)", 10)));
    }

    @Test
    public void halfAnHourOrADifferentHourOrDayDownloadsAgain() throws Exception {
        // 40 minutes is past half an hour, 60 minutes changes the hour, and 24 hours keeps hour
        // and minute but changes the day. Each gives the downloaded Sassari list instead of the
        // SQLite entry.
        assertEquals(SASSARI, names(relaunch("Sassari (SS)", 40)));
        assertEquals(SASSARI, names(relaunch("Sassari (SS)", 60)));
        assertEquals(SASSARI, names(relaunch("Sassari (SS)", 24 * 60)));
    }

    @Test
    public void searchFiltersTheListOrSearchesTheComuneOnline() throws Exception {
        MainActivity main = AppDriver.firstSearch("Sassari (SS)");
        AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.autoCompleteTextView);
        // The suggestions hold the 8 province labels first and then 377 comuni, so index 8 is the
        // first comune.
        assertEquals(8 + 377, field.getAdapter().getCount());
        TextView suggestion = (TextView) field.getAdapter().getView(8, null, (ViewGroup) field.getParent());
        assertEquals("Abbasanta (OR)", suggestion.getText().toString());

        search(main, "Alghero (SS)");
        assertEquals(asList("Farmacia Catalana"), names(main));
        // Siniscola is not on the Sassari list, so its pharmacy can only come from a new download.
        search(main, "Siniscola (NU)");
        assertEquals(asList("Farmacia La Caletta"), names(main));
    }

    @Test
    public void searchIgnoresEmptyTextRejectsUnknownTextAndKeepsAProvinceWhole() throws Exception {
        MainActivity main = AppDriver.firstSearch("Sassari (SS)");
        search(main, "");
        assertNull(AppDriver.dialog());
        assertEquals(SASSARI, names(main));
        assertEquals(View.GONE, main.findViewById(R.id.ic_clear).getVisibility());

        search(main, "Atlantide");
        assertEquals("Ricerca non valida: La ricerca per 'Atlantide' non è valida.\n"
                + "Cerca una provincia o un comune della Regione Sardegna.", AppDriver.dialog());
        pressOk();

        // A bare province code searches the whole province, giving both Nuoro pharmacies.
        search(main, "NU");
        assertEquals(NUORO, names(main));
    }

    @Test
    public void onlineSearchWithNoMatchingCityToastsAndBringsTheListBack() throws Exception {
        MainActivity main = AppDriver.firstSearch("Sassari (SS)");
        search(main, "Nuoro (NU)");
        // The toast text ends with a space after the city, which the comparison needs.
        assertEquals("La ricerca non ha prodotto risultati per la/le Farmacia/e di Nuoro ",
                ShadowToast.getTextOfLatestToast());
        assertEquals(SASSARI, names(main));
    }

    @Test
    public void clearButtonShowsWithTextAndEmptiesTheField() throws Exception {
        MainActivity main = AppDriver.firstSearch("Sassari (SS)");
        AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.autoCompleteTextView);
        View clear = main.findViewById(R.id.ic_clear);
        field.setText("Sas");
        // Typing alone shows the clear button.
        assertEquals(View.VISIBLE, clear.getVisibility());
        focus(main, field);
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void backArrowBringsTheFullListBack() throws Exception {
        MainActivity main = AppDriver.firstSearch("Sassari (SS)");
        search(main, "Alghero (SS)");
        pressBackArrow(main);
        assertEquals(SASSARI, names(main));
        // Going back from a search also removes the navigation arrow.
        assertNull(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon());
    }

    @Test
    public void settingsChangeTheProvinceAndTheBackArrowThenBringsTheNewList() throws Exception {
        MainActivity main = AppDriver.firstSearch("Sassari (SS)");
        search(main, "Alghero (SS)");
        // Changing the province in the middle of a search shows the new province's list.
        chooseInSettings(main, "Nuoro (NU)");
        assertEquals(NUORO, names(main));

        search(main, "Siniscola (NU)");
        assertEquals(asList("Farmacia La Caletta"), names(main));
        // The arrow now returns to the Nuoro list, not to the Sassari one the screen started with.
        pressBackArrow(main);
        assertEquals(NUORO, names(main));
    }

    @Test
    public void noConnectionAtStartAsksToConnectAndOkRetries() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // A search 40 minutes old forces a download, which meets the missing connection.
        relaunch("Sassari (SS)", 40);
        assertEquals("Errore di connessione: Nessuna connessione a Internet. "
                + "Attiva la connessione e premi OK per riprovare.", AppDriver.dialog());
        // OK retries while still offline, so the retry ends in the download error instead.
        pressOk();
        assertEquals("Errore di connessione: Impossibile scaricare le farmacie di turno. Riprova più tardi.",
                AppDriver.dialog());

        // A fresh relaunch, with the connection restored before its OK, downloads the list.
        MainActivity main = relaunch("Sassari (SS)", 40);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        pressOk();
        assertEquals(SASSARI, names(main));
    }

    @Test
    public void emptyPageGivesTheNoPharmaciesDialogAndAFailingSiteTheConnectionOne() throws Exception {
        // Ogliastra's page lists no pharmacy, which gives the dialog naming the province label.
        MainActivity main = AppDriver.firstSearch("Ogliastra (OG)");
        assertEquals("Nessuna farmacia di turno: Non è stata trovata nessuna farmacia di turno per Ogliastra (OG)",
                AppDriver.dialog());
        pressOk();

        // With the port closed, the download fails, which gives the connection error dialog rather
        // than the empty-result one.
        sites.stop();
        chooseInSettings(main, "Sassari (SS)");
        assertEquals("Errore di connessione: Impossibile scaricare le farmacie di turno. Riprova più tardi.",
                AppDriver.dialog());
    }

    @Test
    public void databaseOpensAgainAfterPauseAndRestart() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        // The whole pause-to-resume cycle runs before the province is picked, so the save that
        // follows goes through the database as reopened on restart.
        controller.pause().stop().restart().start().resume();
        AppDriver.pickProvince("Sassari (SS)");
        AppDriver.settle();
        assertEquals(2, savedPharmacies().size());

        controller.pause().resume();
        chooseInSettings(controller.get(), "Nuoro (NU)");
        assertEquals(NUORO, names(controller.get()));
        // Still two, not four: Nuoro's two pharmacies replace Sassari's instead of being added to
        // them.
        assertEquals(2, savedPharmacies().size());
    }
}
