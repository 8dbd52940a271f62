/*
 * Fetches a pharmacy listing page with jsoup on a background thread. For each listing entry it
 * pulls the city, name, street address, phone and seven opening-hour fields, then hands them to
 * MainActivity. doInBackground calls downloadInfoFarmacy, which fills the parallel array fields
 * through the set methods and dismisses the progress dialog in each outcome branch. onPostExecute
 * then runs on the UI thread and reads those fields. The zeroFarmacy field carries the kind of
 * failure between the two steps: it stays -1 on a network or null error and is set to 0 when the
 * page has no entries.
 */
package it.fenratra.farmaciediturno;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class SearchPharmacyAsynkTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Number of hour fields read per listing entry, and the width of each row of hoursFarmacies.
     */
    private static final int SEVEN = 7;
    /**
     * Parallel arrays: index i in each one describes the same pharmacy, because every field
     * selection yields one element per entry.
     */
    private String[] cityFarmacies, nameFarmacies, positionFarmacies, phoneFarmacies;
    private String url, specificFarmacy, prov;
    private String[][] hoursFarmacies;
    private ProgressDialog indeterminateDialog;
    private MainActivity activity;
    /**
     * -1 means the page was not parsed or a lookup failed; 0 means the page loaded but listed no
     * entries. onPostExecute picks the error message from it when the result is false.
     */
    private int zeroFarmacy = -1;

    public SearchPharmacyAsynkTask (MainActivity activity, String url, ProgressDialog indeterminateDialog, String specificFarmacy,String prov){
        this.activity = activity;
        this.url = url;
        this.indeterminateDialog = indeterminateDialog;
        this.specificFarmacy = specificFarmacy;
        this.prov = prov;
    }



    /**
     * Runs off the UI thread; the Boolean it returns is the value onPostExecute receives.
     */
    protected Boolean doInBackground(Void... params) {

        Log.d("URL", url);

        return downloadInfoFarmacy(url);

    }

    /**
     * Returns true only when at least one entry was found and all arrays were filled. It returns
     * false when there are no entries, on an IOException (connection, timeout or HTTP error
     * status) or on a NullPointerException.
     */
    private Boolean downloadInfoFarmacy(String urlFarmacy) {
        Elements city, farmacy, position, phone, hoursElements;
        Boolean noError;

        try {
            Document doc = Jsoup.connect(urlFarmacy).userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0").referrer("http://www.google.it").timeout(10000).get();
            // Requests the same URL a second time; this copy is used only so that the whole page
            // text can be logged.
            String titleWithUserAGent = Jsoup.connect(urlFarmacy).userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0").referrer("http://www.google.it").timeout(10000).get().text();

            Log.d("Info link", titleWithUserAGent);

            // Each field is read inside each list entry in page order, and an entry that lacks it
            // gets an empty one, so index i is the same pharmacy in every array.
            Elements entries = doc.select("div.listElement");
            // Queries start with '>' so they match only direct children of each entry, here under
            // its left column.
            city = selectInEachEntry(entries, ">div.vertElementLeft" + ">div.adr>div.vertElementField>span.locality", 1);
            farmacy = selectInEachEntry(entries, ">div.vertElementLeft" + ">div.vertElementTitle>a>span.fn", 1);
            position = selectInEachEntry(entries, ">div.vertElementLeft" + ">div.adr>div.street-address", 1);
            phone = selectInEachEntry(entries, ">div.vertElementLeft" + ">div.vertElementField>span.tel", 1);
            // Hours come from the right column, seven per entry; an entry with 3 hour fields adds
            // those 3 plus 4 empty spans, so the flat list stays a multiple of seven.
            hoursElements = selectInEachEntry(entries, ">div.vertElementRight" + ">div.vertTimeRegular>div.vertTimeField", SEVEN);

            Log.d("with jsoup api", "how many city has found??" + city.size());

            // The city list has exactly one element per entry, so its size is the entry count.
            if (city.size() == 0) {

                zeroFarmacy = 0;
                indeterminateDialog.dismiss();
                noError = false;
            } else {

                // Each setter replaces its array field with a new one sized to its list.
                setCityFarmacies(city);
                setNameFarmacies(farmacy);
                setPositionFarmacies(position);
                setPhoneFarmacies(phone);
                setHoursFarmacies(hoursElements);
                indeterminateDialog.dismiss();
                noError = true;


            }

        } catch (final IOException e) {


            indeterminateDialog.dismiss();
            Log.e("IOException", e.getMessage());
                noError = false;


        } catch (final NullPointerException e){
                // A NullPointerException is handled like a connection failure: zeroFarmacy stays
                // -1, so the connection error is shown.
                indeterminateDialog.dismiss();
                Log.e("IOException", e.getMessage());
                noError = false;
            }


        return noError;


    }

    // perEntry elements of each entry, an empty span standing in for each one that it lacks
    private Elements selectInEachEntry(Elements entries, String query, int perEntry) {
        // Every entry adds exactly perEntry elements in order, so entry n's fields start at n *
        // perEntry; e.g. with perEntry 7, the third entry's hours are items 14 to 20.
        Elements found = new Elements();
        for (Element entry : entries) {
            Elements fields = entry.select(query);
            for (int k = 0; k < perEntry; k++) {
                found.add(k < fields.size() ? fields.get(k) : new Element(Tag.valueOf("span"), ""));
            }
        }
        return found;
    }

//(Method setName) set the farmacy's name to nameFarmaci array from Element list
    private void setNameFarmacies(Elements farmaci){


        nameFarmacies = new String[farmaci.size()];
        int i = 0;

        // Copies the text of each element in list order, so name i lines up with city i.
        for (Element single_farmacy : farmaci) {

            nameFarmacies[i] = single_farmacy.text();
            Log.d("farmacy name", "[" + i + "] - " + nameFarmacies[i]);
            i++;


        }
    }

    //(Method setCity) set the farmacy's city to cityFarmacies array from Element list
    public void setCityFarmacies(Elements cities){


        cityFarmacies = new String[cities.size()];
        int i = 0;

        for (Element single_farmacy : cities) {
            cityFarmacies[i] = single_farmacy.text();
            Log.d("farmacy city", "[" + i + "] - " + cityFarmacies[i]);
            i++;

        }
    }

    //(Method setPosition) set the farmacy's position to positionFarmaci array from Element list
    public void setPositionFarmacies(Elements positionElements){


        positionFarmacies = new String[positionElements.size()];
        int i = 0;


        for (Element single_farmacy : positionElements) {
            positionFarmacies[i] = single_farmacy.text();
            Log.d("farmacy position", "[" + i + "] - " + positionFarmacies[i]);
            i++;

        }
    }


    //(Method setHours) set the farmacy's hours to hoursFarmacies double array from Element list,
    // seven entries per row
    public void setHoursFarmacies(Elements hoursElement){
        int i = 0, j = 0;


        hoursFarmacies = new String[hoursElement.size()][SEVEN];


        // j walks the seven columns, and i moves to the next row after every seventh element; e.g.
        // 14 elements fill rows 0 and 1.
        for (Element single_farmacy: hoursElement) {

            hoursFarmacies[i][j] = single_farmacy.text();
            Log.d("farmacy hours", "[" + i + "]" + "[" + j + "]" + " - " + hoursFarmacies[i][j]);
            j++;
            if (j == SEVEN){
                j = 0;
                i++;
            }

        }

    }

    //(Method setPhone) set the farmacy's phone to phoneFarmacies array from Element list
    public void setPhoneFarmacies(Elements phone){

        phoneFarmacies = new String[phone.size()];
        int i = 0;

        for (Element single_farmacy : phone) {

            phoneFarmacies[i] = single_farmacy.text();
            Log.d("farmacy phone", "[" + i + "] - " + phoneFarmacies[i]);
            i++;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {


        // The local prov read here shadows the field and is used only to name the province in the
        // no-results message; the default applies when no value is stored.
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity);

        final String prov = sharedPreferences.getString("prov", "Cagliari (CA)");
        Log.d("pref string prov", prov);

        super.onPostExecute(result);


        // On success the six results go to the activity in one call; on failure the error shown
        // depends on zeroFarmacy.
        if (result) {

            activity.setInfoFarmacies(cityFarmacies, nameFarmacies, positionFarmacies, phoneFarmacies, hoursFarmacies, specificFarmacy);

        } else {

            if (zeroFarmacy == 0) {


                if (prov == null){

                    activity.setError(activity.getResources().getString(R.string.title_error_nofarmacies), activity.getResources().getString(R.string.content_error_general_nofarmacies));
                } else {

                    activity.setError(activity.getResources().getString(R.string.title_error_nofarmacies), activity.getResources().getString(R.string.content_error_nofarmacies) + prov);
                }
            } else if (zeroFarmacy == -1) {
                // zeroFarmacy is still -1, so the page could not be fetched or a lookup failed.
                activity.setError(activity.getResources().getString(R.string.title_error_connection), activity.getResources().getString(R.string.content_error_connection));

            }
        }
    }


}
