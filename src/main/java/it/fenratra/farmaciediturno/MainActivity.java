/*
 * Shows on-duty pharmacies for a Sardinian province or town in a RecyclerView, taking them either
 * from a local data source or from a web search run by async tasks that call back into
 * setInfoFarmacies. At startup onCreate reads the stored province code; for CA, CI and VS it tries
 * an online search every time, while for the others it reuses the stored pharmacies unless
 * halfHourCount finds that 30 minutes have passed since the last full search. A full search clears
 * the data source, records its start time and rebuilds the list. A town typed in the search box
 * filters that list and goes online only when nothing matches. The fields list, backup and
 * backupSaved link that filtering to the home button, which puts the unfiltered list back.
 */
package it.fenratra.farmaciediturno;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.fenratra.farmaciediturno.database.PharmaciesDataSource;
import it.fenratra.farmaciediturno.recycler.MyFarmacyAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Length of the hours array built for each pharmacy in setInfoFarmacies.
     */
    private static final int SEVEN = 7;

    private static final String URL = "http://www.paginegialle.it//farmacie-turno/";
    private static final String URL2 = "http://www.ordinefarmacisticagliari.it/ita/farmacie-in-turno-provincia-di-cagliari";

    private ProgressDialog indeterminateDialog;

    /**
     * Minutes that must pass after a full search before halfHourCount asks for a new download.
     */
    private static final Integer TIMEOUT = 30;

    private Toolbar toolbar;
    /**
     * Pharmacies currently known to the screen. It is null until the data source or a web response
     * has filled it, and chekIfCityIsInList uses that null to go straight online.
     */
    private List<Pharmacy> list;
    /**
     * Unfiltered copy of list taken before the first filter, shown again by replaceRecyclerView.
     */
    private List<Pharmacy> backup;
    /**
     * Reset to false by each full search in setInfoFarmacies, so the next filter copies the new
     * list.
     */
    private boolean backupSaved = false;
    private RecyclerView recyclerFarmacy;
    /**
     * Assigned only in checkIfFirstLaunch, which onCreate calls before any other method reads it.
     */
    private SharedPreferences prefs;
    private AutoCompleteTextView txt;
    private PharmaciesDataSource dataSource;
    private ImageView buttonClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        dataSource = new PharmaciesDataSource(this);
        // A failed open is only logged, and the activity goes on with the data source as it is.
        try {
            dataSource.open();
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        }
        recyclerFarmacy = (RecyclerView) findViewById(R.id.list_farmacy);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerFarmacy.setLayoutManager(llm);

        buttonClear = (ImageView) findViewById(R.id.ic_clear);

        txt = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);

        // The same array fills the suggestions and, on search, is the exact-match list that
        // decides whether the text is a valid town or province.
        String[] comuni = getResources().getStringArray(R.array.comuni_e_provincie);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.custom_dropdown_item,
                comuni);
        txt.setAdapter(adapter);

        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //s sequenza dei caratteri
                //start posizione del primo carattere che sta per cambiare
                //count numero dei carattere sostituiti
                //after quelli del nuovo testo con count caratteri cambiati
                Log.d("beforeTextChanged", "Charsequence: " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //s sequenza dei caratteri
                //start posizione del primo carattere cambiato
                //before vecchio testo
                //count nuovo testo
                Log.d("onTextChanged", "Charsequence: " + s);


            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("afterTextChanged", String.valueOf(s.length()));
                // The clear button is shown only while the box holds text.
                if (s.length() > 0) {
                    buttonClear.setVisibility(View.VISIBLE);
                } else {
                    buttonClear.setVisibility(View.GONE);
                }
            }
        });

        txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the search key is handled, and returning true consumes it. Other editor
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    String city = String.valueOf(txt.getText());
                    if (!city.equals("")) {
                        String[] comuniProvince = getResources().getStringArray(R.array.comuni_e_provincie);
                        // The match is exact and case-sensitive, so only text equal to an entry of
                        // the array goes on to filtering.
                        if (Arrays.asList(comuniProvince).contains(city)) {
                            Log.d("city", "provincia sarda o comune sardo :D");
                            chekIfCityIsInList(city);
                        } else {
                            Log.d("city", "non è una provincia sarda o un comune sardo");
                            setError("Ricerca non valida", "La ricerca per '"+city+"' non è valida.\n" +
                                    "Cerca una provincia o un comune della Regione Sardegna.");
                        }
                    } else {
                        Log.d("city", "vuoto");
                        buttonClear.setVisibility(View.GONE);
                    }
                    result = true;
                }
                return result;
            }
        });

        // On the first launch only the province dialog appears, and its OK button starts the
        // search. Otherwise the code from the stored province decides between an online search and
        // the stored data.
        if (checkIfFirstLaunch()) {
            Log.d("is first launch?", "yes");
            launchPreferencesProv();
        } else {
            // prendiamo la provincia
            String s = PreferenceManager.getDefaultSharedPreferences(this).getString("prov", "Cagliari (CA)");
            // For the default "Cagliari (CA)" the length is 13, so substring(10, 12) gives "CA".
            // Each stored value must end with a two-letter code and one closing character.
            String prov = s.substring(s.length() - 3, s.length() - 1);
            Log.d("is first launch?", "no");

            if (isOrderFarmaCagliari(prov)) {
                Log.d("is orderFarmCagliari?", "yes");
                runEngineSearch();
            } else {
                Log.d("is orderFarmCagliari?", "yes");
                if (isHalfHour()) {
                    runEngineSearch();
                } else {
                    loadAllPharmaciesFromDb();
                }
            }

        }
    }

    /**
     * Shows a dialog with a retry button instead of searching when there is no connection.
     */
    private void runEngineSearch() {
        if (checkConnection()) {
            initSearchFarmacy();
        } else {
            setErrorAndInfoConnection(getResources().getString(R.string.title_error_connection),
                    getResources().getString(R.string.content_errorandinfo_connection));

        }
    }

    private void loadAllPharmaciesFromDb() {
        // This path does not touch the saved search time, so the next launch measures again from
        // the same full search.
        list = dataSource.getAllPharmacies();
        for (Pharmacy farmacy : list) {
            Log.d("initRecyclerView", farmacy.getCity() + ", " + farmacy.getName() + ", " + farmacy.getPosition());
        }
        //ordino list per comune in ordine alfabetico
        Collections.sort(list, new Comparator<Pharmacy>() {
            @Override
            public int compare(Pharmacy farmacy, Pharmacy farmacy2) {
                // String.compareTo is case-sensitive, so any city starting with an uppercase
                // letter sorts before every city starting with a lowercase one.
                return farmacy.getCity().compareTo(farmacy2.getCity());
            }
        });
        recyclerFarmacy.setAdapter(new MyFarmacyAdapter(list, this));
    }

    private boolean isHalfHour() {
        halfHourCount();
        // halfHourCount writes the flag on every path, so the true default is never used here.
        return prefs.getBoolean("is_half_hour", true);
    }

    /**
     * Compares the current time with the start of the last full search, as saved by
     * saveMinuteStartSearch. It writes the outcome to "is_half_hour", which isHalfHour reads
     * straight back. Each day between the two adds 24 to the hour difference.
     */
    private void halfHourCount() {
        Integer searchHour = prefs.getInt("search_start_at_hour", -1);
        Integer searchMinute = prefs.getInt("search_start_at_minute", -1);
        Integer searchDay = prefs.getInt("search_start_at_day", -1);
        Calendar rightNow = Calendar.getInstance();
        Integer hourNow = rightNow.get(Calendar.HOUR_OF_DAY);
        Integer minuteNow = rightNow.get(Calendar.MINUTE);

        // -1 marks that no full search has been saved yet, and in that case the result is always
        // true.
        if (searchHour != -1 && searchMinute != -1) {

            // A search at 23:50 checked at 00:10 the next day gives 0 - 23 + 24 = 1 hour and 10 -
            // 50 = -40 minutes. That takes the negative branch below and gives false, since only
            // 20 minutes have passed.
            Integer differenceHour = hourNow - searchHour + 24 * (localDay(rightNow) - searchDay);
            Log.d("differenceHour", hourNow + " - " + searchHour + "= " + differenceHour);

            Integer differenceMinute = minuteNow - searchMinute;
            Log.d("differenceMinute", minuteNow + " - " + searchMinute + "= " + differenceMinute);

            // A negative minute difference means the hour has rolled over, so the minutes elapsed
            // are 60 plus this value.
            if (isNegative(differenceMinute)) {
                // A search at 10:50 checked at 11:25 gives -25, which is -30 or more, so the
                // result is true after 35 minutes. Checked at 11:15, it gives -35, and with only
                // one hour of difference the result is false after 25 minutes.
                if (differenceMinute >= -TIMEOUT) {
                    prefs.edit().putBoolean("is_half_hour", true).commit();
                    Log.d("ricerca partita alle", searchHour + ":" + searchMinute);
                    Log.d("ora sono le", hourNow + ":" + minuteNow);
                    Log.d("scarico dal sito?", "si");
                } else {
                    // Two or more hours of difference always mean more than 30 minutes have
                    // passed, whatever the minutes say.
                    if (differenceHour >= 2) {
                        prefs.edit().putBoolean("is_half_hour", true).commit();
                        Log.d("ricerca partita alle", searchHour + ":" + searchMinute);
                        Log.d("ora sono le", hourNow + ":" + minuteNow);
                        Log.d("la differenza ore è", differenceHour + ", quindi devo far scaricare le informazioni dal sito");
                        Log.d("scarico dal sito?", "si");
                    } else {
                        prefs.edit().putBoolean("is_half_hour", false).commit();
                        Log.d("ricerca partita alle", searchHour + ":" + searchMinute);
                        Log.d("ora sono le", hourNow + ":" + minuteNow);
                        Log.d("scarico dal sito?", "no");
                    }
                }

            } else {
                // For example, a search at 10:05 checked at 10:40 gives 35, which is 30 or more,
                // so the result is true. Checked at 10:20, it gives 15, so the result is false.
                // Checked at 12:10, the hour differs, so the result is true.
                if (differenceMinute >= TIMEOUT || differenceHour != 0) {
                    prefs.edit().putBoolean("is_half_hour", true).commit();
                    Log.d("ricerca partita alle", searchHour + ":" + searchMinute);
                    Log.d("ora sono le", hourNow + ":" + minuteNow);
                    Log.d("scarico dal sito?", "si");
                } else {
                    prefs.edit().putBoolean("is_half_hour", false).commit();
                    Log.d("ricerca partita alle", searchHour + ":" + searchMinute);
                    Log.d("ora sono le", hourNow + ":" + minuteNow);
                    Log.d("scarico dal sito?", "no");
                }
            }

        } else {
            prefs.edit().putBoolean("is_half_hour", true).commit();
            Log.d("mai settata la mezz'ora", searchHour + ":" + searchMinute);
            Log.d("ora sono le", hourNow + ":" + minuteNow);
            Log.d("scarico dal sito?", "si");
        }

    }

    private boolean isNegative(Integer differenceMinute) {
        return differenceMinute < 0;
    }

    private void launchPreferencesProv() {
        showChooseAlertDialog();
    }

    /**
     * Also loads prefs for the whole activity. The flag is cleared right away, so closing the
     * dialog without pressing OK still makes the next launch use the default province.
     */
    private boolean checkIfFirstLaunch() {
        boolean result = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isFirst = prefs.getBoolean("first_launch", true);
        if (isFirst) {
            prefs.edit().putBoolean("first_launch", false).apply();
            result = true;
        }
        return result;
    }

    /**
     * Its single View parameter matches the signature Android requires for a click handler named
     * in a layout.
     */
    public void startClear(View v) {
        hideKeyboard();
        txt.setText("");
        buttonClear.setVisibility(View.GONE);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Expects a view with focus. Its window token tells the input manager which window's
        // keyboard to hide.
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void chekIfCityIsInList(String city) {
        // With nothing loaded yet, the untrimmed search text goes online as it stands.
        if (list == null) {
            searchOnline(city);
        } else { //lista non è null
            // The full list is copied before the first filter after each full search. That copy
            // lets the home button restore the unfiltered view later.
            if (!backupSaved) {
                // Copied element by element into a new list, so a later change to list does not
                // change the backup.
                backup = new ArrayList<>();
                for (Pharmacy f : list) {
                    backup.add(f);
                }
                backupSaved = true;
            }

            List<Pharmacy> foundPharmacy = new ArrayList<>();
            // A bare two-letter province code is kept whole. Any other entry loses its last four
            // characters before matching.
            switch (city) {
                case "CA":
                case "CI":
                case "VS":
                case "NU":
                case "OG":
                case "OT":
                case "OR":
                case "SS":
                    break;
                default:
                    city = city.substring(0, city.length() - 4);
            }

            Log.d("city in specific search", city);

            for (Pharmacy f : list) {
                // The test checks whether the search text contains the pharmacy city, ignoring
                // case, so a pharmacy city that appears inside a longer search text matches. An
                // empty pharmacy city matches any text.
                if (city.toLowerCase().contains(f.getCity().toLowerCase())) {
                    foundPharmacy.add(f);
                }
            }
            if (foundPharmacy.size() == 0) {
                // Nothing matched locally, so the trimmed text goes online and the result comes
                // back to setInfoFarmacies as a filtered search.
                searchOnline(city);
            } else {
                recyclerFarmacy.setAdapter(new MyFarmacyAdapter(foundPharmacy, this));
            }
        }

        // The back arrow is shown after every search and is hidden again by replaceRecyclerView.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    }

    private void searchOnline(String city) {
        // The dialog cannot be dismissed by the user. It is handed to the task together with the
        // text, which goes in the fourth argument.
        indeterminateDialog = new ProgressDialog(this);
        indeterminateDialog.setTitle(R.string.title_progress_dialog_mainactivity);
        indeterminateDialog.setCancelable(false);
        indeterminateDialog.show();
        Log.d("url", URL + city + "/");
        new SearchPharmacyAsynkTask(this, URL + city + "/", indeterminateDialog, city,
                "searchOnline").execute();
    }

    private void initSearchFarmacy() {
        // prendiamo la provincia
        String s = PreferenceManager.getDefaultSharedPreferences(this).getString("prov", "Cagliari (CA)");
        // Derived the same way as in onCreate, for example "CA" from "Cagliari (CA)".
        String prov = s.substring(s.length() - 3, s.length() - 1);

        if (s != null) {
            if (checkConnection()) {
                indeterminateDialog = new ProgressDialog(this);
                indeterminateDialog.setTitle(R.string.title_progress_dialog_mainactivity);
                indeterminateDialog.setCancelable(false);
                indeterminateDialog.show();

                // The three Cagliari-order codes use a separate task and source page. Every other
                // code builds its page address from the province code. In both calls the fourth
                // argument is null, where searchOnline passes the searched text.
                if (isOrderFarmaCagliari(prov)) {
                    new SearchPharmacy_CA_CI_VS_AsynkTask(this, URL2, indeterminateDialog, null, prov).execute();
                } else {
                    new SearchPharmacyAsynkTask(this, URL + prov + "/", indeterminateDialog, null, prov).execute();
                }
            }
        } else {
            //set Cagliari (CA)
            if (checkConnection()) {
                indeterminateDialog = new ProgressDialog(this);
                indeterminateDialog.setTitle(R.string.title_progress_dialog_mainactivity);
                indeterminateDialog.setCancelable(false);
                indeterminateDialog.show();

                new SearchPharmacyAsynkTask(this, URL + "CA" + "/", indeterminateDialog, null, prov).execute();

            }
        }
    }

    private boolean isOrderFarmaCagliari(String prov) {

        boolean result = false;

        // Any code other than CA, CI and VS gives false.
        switch (prov) {
            case "CA":
            case "CI":
            case "VS":
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    private boolean checkConnection() {
        ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        return nInfo != null && nInfo.isConnected();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;
        switch (id) {

            case R.id.action_settings:
                showChooseAlertDialog();
                result = true;
                break;

            // The home button is the back arrow set in chekIfCityIsInList and undoes the current
            // filter.
            case android.R.id.home:
                replaceRecyclerView();
	            result = true;
                break;

            default:
                // Any other item is passed to the framework.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showChooseAlertDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_prov)
                .setSingleChoiceItems(R.array.prov, -1, new DialogInterface.OnClickListener() {
                    // Loaded once when the listener is created. Each entry must end with a
                    // two-letter code in parentheses so the substring calls elsewhere can extract
                    // it.
                    String[] p = getResources().getStringArray(R.array.prov);

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows 0 to 7 store the entry at the same index, and any other index
                        // stores the first entry.
                        switch (which) {
                            case 0:
                                Log.d("case 0", p[0]);
                                prefs.edit().putString("prov", p[0]).commit();
                                break;
                            case 1:
                                Log.d("case 1", p[1]);
                                prefs.edit().putString("prov", p[1]).commit();
                                break;
                            case 2:
                                Log.d("case 2", p[2]);
                                prefs.edit().putString("prov", p[2]).commit();
                                break;
                            case 3:
                                Log.d("case 3", p[3]);
                                prefs.edit().putString("prov", p[3]).commit();
                                break;
                            case 4:
                                Log.d("case 4", p[4]);
                                prefs.edit().putString("prov", p[4]).commit();
                                break;
                            case 5:
                                Log.d("case 5", p[5]);
                                prefs.edit().putString("prov", p[5]).commit();
                                break;
                            case 6:
                                Log.d("case 6", p[6]);
                                prefs.edit().putString("prov", p[6]).commit();
                                break;
                            case 7:
                                Log.d("case 7", p[7]);
                                prefs.edit().putString("prov", p[7]).commit();
                                break;
                            default:
                                Log.d("case 0", p[0]);
                                prefs.edit().putString("prov", p[0]).commit();
                                break;
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean prov = prefs.getBoolean("", false);
                        if (!prov) {
                            // cambiata prov
                            prefs.edit().putBoolean("change_prov", true).commit();
                        }
                        // OK always starts a full search for whatever province is now stored.
                        initSearchFarmacy();
                    }
                })
                .show();
    }

    private void replaceRecyclerView() {
        // Clearing the text also hides the clear button through the TextWatcher.
        txt.setText("");

        // backup exists only once a filter has run on a loaded list. Without it, the code runs a
        // full search again.
        if (backup != null) {
            recyclerFarmacy.setAdapter(new MyFarmacyAdapter(backup, this));
        } else {
            Log.d("backup", "null");
            initSearchFarmacy();
        }

        toolbar.setNavigationIcon(null);
    }

    /**
     * Callback for the search tasks. The arrays run in parallel by pharmacy, and nameFarmacies
     * sets the count, so every other array needs at least as many entries. A null specificFarmacy
     * means a full search, and any other value means a search for that town or code.
     */
    public void setInfoFarmacies(String[] cityFarmacies, String[] nameFarmacies, String[] positionFarmacies,
                                 String[] phoneFarmacies, String[][] hoursFarmacies, String specificFarmacy) {

        String s = prefs.getString("prov", "Cagliari (CA)");
        // The branch below follows the stored province, not the page the data came from.
        String prov = s.substring(s.length() - 3, s.length() - 1);

        if (specificFarmacy == null) {
            // salva il minuto in cui ha iniziato la ricerca
            saveMinuteStartSearch();
            // cancello dal database
            dataSource.deleteAllRecord();
            // the next filter copies this new list as the backup
            backupSaved = false;
        }

        // Replaced on every call, filtered or not.
        list = new ArrayList<>();

        if (isOrderFarmaCagliari(prov)) {

            for (int i = 0; i < nameFarmacies.length; i++) {
                String[] hour = new String[SEVEN];
                // This branch keeps only the first hours entry and sets the other six to null. Its
                // pharmacies are not written to the data source, although a full search has just
                // cleared it.
                hour[0] = hoursFarmacies[i][0];
                for (int j = 1; j < SEVEN; j++) {
                    hour[j] = null;
                }
                Log.e("hour for pharmacy: ", Arrays.toString(hour));
                Pharmacy pharmacy = new Pharmacy(cityFarmacies[i], nameFarmacies[i], positionFarmacies[i],
                        phoneFarmacies[i], hour);
                Log.e("pharmacy: ", pharmacy.toString());
                list.add(pharmacy);
            }

        } else {

            for (int i = 0; i < nameFarmacies.length; i++) {
                String[] hour = new String[SEVEN];
                for (int j = 0; j < SEVEN; j++) {
                    // Here every row of hoursFarmacies needs at least seven entries.
                    hour[j] = hoursFarmacies[i][j];
                }

                Pharmacy pharmacy = new Pharmacy(cityFarmacies[i], nameFarmacies[i], positionFarmacies[i],
                        phoneFarmacies[i], hour);

                list.add(pharmacy);

                if (specificFarmacy == null) {
                    // save pharmacy on database
                    pharmacy = dataSource.savePharmacy(pharmacy);
                }

                Log.d("after dataSource save", "add this pharmacy: " + pharmacy.toString());
            }

        }

        //ordino list per comune in ordine alfabetico
        Collections.sort(list, new Comparator<Pharmacy>() {
            @Override
            public int compare(Pharmacy farmacy, Pharmacy farmacy2) {
                return farmacy.getCity().compareTo(farmacy2.getCity());
            }
        });


        if (specificFarmacy != null) {

            List<Pharmacy> pharmaciesFound = new ArrayList<>();
            String content;
            boolean isContent = false;

            for (Pharmacy p : list) {
                // A two-character text is a province code, whose page holds only that province, so
                // every pharmacy is kept. Any other text is cut to its first four characters, so it
                // must be at least four long. The match is a prefix of the pharmacy city.
                if (specificFarmacy.length() == 2) {
                    content = "";
                } else {
                    content = specificFarmacy.substring(0, 4);
                }
                //if pharmacy has city = specificFarmacy, i add pharmacy to pharmaciesFound

                if (p.getCity().startsWith(content)) {
                    isContent = true;
                    pharmaciesFound.add(p);
                    Log.d("trovata la farmacia", "p.getCity()>> " + p.getCity() + ", specificFarmacy>>" + content);
                } else {
                    Log.d("non trovata la farmacia", "p.getCity()>> " + p.getCity() + ", specificFarmacy>>" + content);
                }
            }

            // With no match, a toast explains why and the previous unfiltered view returns. list
            // still holds every pharmacy of this response.
            if (!isContent) {
                Toast.makeText(this, "La ricerca non ha prodotto risultati per la/le Farmacia/e di " + specificFarmacy,
                        Toast.LENGTH_LONG).show();
                replaceRecyclerView();
                return;
            } else {
                // From here on list holds only the matches, so the next local filter searches this
                // smaller set.
                list = pharmaciesFound;
            }

        }


        recyclerFarmacy.setAdapter(new MyFarmacyAdapter(list, this));
    }

    /**
     * Pairs with halfHourCount. Day, hour and minute are committed synchronously, so the next
     * launch sees them.
     */
    private void saveMinuteStartSearch() {
        // Hour, minute and day all come from one Calendar, so they describe the same instant.
        Calendar rightNow = Calendar.getInstance();
        Integer hourNow = rightNow.get(Calendar.HOUR_OF_DAY);
        prefs.edit().putInt("search_start_at_hour", hourNow).commit();
        Integer minuteNow = rightNow.get(Calendar.MINUTE);
        prefs.edit().putInt("search_start_at_minute", minuteNow).commit();
        prefs.edit().putInt("search_start_at_day", localDay(rightNow)).commit();
        Log.d("search start at", hourNow + ":" + minuteNow);

    }


    /**
     * Days since 1 January 1970 on the local calendar.
     */
    static int localDay(Calendar calendar) {
        // Adding the zone and daylight offsets to the UTC milliseconds before dividing by one
        // day's milliseconds makes the day change at local midnight.
        return (int) ((calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET)) / (24 * 60 * 60 * 1000L));
    }

    /**
     * Public so other classes holding this activity can show a message. OK calls onResume, which
     * opens the data source again.
     */
    public void setError(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.generic_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResume();
                    }
                }).show();
    }

    private void setErrorAndInfoConnection(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.generic_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries only if a connection has appeared. Otherwise it shows a plain
                        // error with no further retry.
                        if (checkConnection()) {
                            initSearchFarmacy();
                        } else {
                            setError(getResources().getString(R.string.title_error_connection),
                                    getResources().getString(R.string.content_error_connection));
                        }
                    }
                }).show();
    }

    @Override
    protected void onPause() {
        // Paired with the open in onResume, so the data source is closed whenever the activity is
        // in the background.
        dataSource.close();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Android calls onResume after onRestart, so open runs here and again there.
            dataSource.open();
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            dataSource.open();
        } catch (SQLException e) {
            Log.e("SQLException", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // onPause has already closed it once before this point.
        dataSource.close();
        super.onDestroy();
    }
}
