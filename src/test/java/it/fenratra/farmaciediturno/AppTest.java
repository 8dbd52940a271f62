/*
 * Base of the app tests. Each test gets a fresh PharmacySites reading the test data file. The
 * static helpers prepare preferences and SQLite for a later launch, type searches, press dialog
 * buttons and the toolbar arrow, and open a card's detail screen. Every helper that can start a
 * download ends with AppDriver.settle, so a test can assert right after calling it.
 */
package it.fenratra.farmaciediturno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.fenratra.farmaciediturno.database.PharmaciesDataSource;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.PharmacySites;

/**
 * Runs each test against the stand-in sites serving src/test/resources/pharmacies.tsv.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * One hours line per weekday, Monday first, used wherever a test needs seven lines.
     */
    static final String[] WEEK = {"Lun 9-13", "Mar 9-13", "Mer 9-13", "Gio 9-13", "Ven 9-13", "Sab 9-13", "Dom 9-13"};

    PharmacySites sites;

    @Before
    public void startSites() throws Exception {
        // Construction points the JVM's http proxy properties at a new port, so each test has its
        // own port, which stopSites closes.
        sites = new PharmacySites(Paths.get("src/test/resources/pharmacies.tsv"));
    }

    @After
    public void stopSites() throws Exception {
        sites.stop();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A later launch: the province is stored, the last full search ran minutesAgo, and SQLite
     * holds one pharmacy that no site lists.
     */
    static MainActivity relaunch(String prov, int minutesAgo) throws Exception {
        Calendar searched = Calendar.getInstance();
        searched.add(Calendar.MINUTE, -minutesAgo);
        // Written with commit, which returns only once the values are stored, and before launch,
        // because the activity reads these keys while it is set up. Example: minutesAgo 40 at
        // 14:10 stores hour 13 and minute 30; 24 * 60 stores the same hour and minute with the
        // previous day's value.
        prefs().edit().putBoolean("first_launch", false).putString("prov", prov)
                .putInt("search_start_at_hour", searched.get(Calendar.HOUR_OF_DAY))
                .putInt("search_start_at_minute", searched.get(Calendar.MINUTE))
                .putInt("search_start_at_day", MainActivity.localDay(searched)).commit();
        PharmaciesDataSource dataSource = new PharmaciesDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        // No site lists this entry, so seeing it on a card proves the list came from SQLite rather
        // than from a download.
        dataSource.savePharmacy(new Pharmacy("Bosa", "Farmacia in archivio", "Via Lungo Temo 1", "0785 1", WEEK));
        dataSource.close();
        ActivityController<MainActivity> main = AppDriver.launch();
        AppDriver.settle();
        return main.get();
    }

    static List<Pharmacy> savedPharmacies() throws Exception {
        PharmaciesDataSource dataSource = new PharmaciesDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        List<Pharmacy> pharmacies = dataSource.getAllPharmacies();
        dataSource.close();
        return pharmacies;
    }

    /**
     * Types the text in the search field and presses the keyboard's search action.
     */
    static void search(Activity main, String text) throws Exception {
        AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.autoCompleteTextView);
        field.setText(text);
        focus(main, field);
        // The editor action is what starts the search; settle then waits for any download it
        // began.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.settle();
    }

    /**
     * Puts the focus on the view; Robolectric's activity reports the focus it is given.
     */
    static void focus(Activity activity, View view) {
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view);
    }

    /**
     * The pharmacy names of the cards, in order.
     */
    static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        for (String card : AppDriver.cards(main)) {
            // The separator is escaped because | is a regex operator; field 1 of "city | name |
            // ..." is the name.
            names.add(card.split(" \\| ")[1]);
        }
        return names;
    }

    /**
     * Presses the positive button of the dialog on screen.
     */
    static void pressOk() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK may start new work, as a retry does, so that work is awaited too.
        AppDriver.settle();
    }

    /**
     * Taps the toolbar's navigation arrow.
     */
    static void pressBackArrow(Activity activity) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation arrow is the toolbar's ImageButton child; when no arrow is shown,
            // nothing is clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        AppDriver.settle();
    }

    /**
     * Taps a card of the list and opens the detail screen with the intent that the tap sent.
     */
    static InfoPharmacyActivity openCard(MainActivity main, int index) {
        // Called only for its layout, so that the list has child views to tap.
        AppDriver.cards(main);
        ((RecyclerView) main.findViewById(R.id.list_farmacy)).getChildAt(index).performClick();
        // Robolectric records the started intent without starting anything, so the detail activity
        // is built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(InfoPharmacyActivity.class, intent).setup().get();
    }

    static void chooseInSettings(MainActivity main, String prov) throws Exception {
        // The settings menu item shows the province picker, which pickProvince then answers.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppDriver.pickProvince(prov);
        AppDriver.settle();
    }
}
