/*
 * Fetches a page that lists pharmacies for the CA, CI and VS provinces together, each under a
 * div.province heading followed by a table, and keeps only the block of the province given in
 * prov. downloadInfoFarmacy first counts the pharmacies per province from the table rows. It then
 * uses those counts to find where the chosen province begins in the flat name list and in the flat
 * cell list, where each pharmacy takes five cells. onPostExecute hands the filled arrays to
 * MainActivity or shows an error, as SearchPharmacyAsynkTask does.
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
import org.jsoup.select.Elements;

public class SearchPharmacy_CA_CI_VS_AsynkTask extends AsyncTask<Void, Void, Boolean> {
    private String[] province;
    /**
     * Pharmacy count per province in heading order; it is filled by showNumberOfPharmaciesPerProv
     * before the switch reads it.
     */
    private Integer[] pharmacies;
    private String url, specificFarmacy, prov;
    private ProgressDialog indeterminateDialog;
    private MainActivity activity;
    private int zeroFarmacy = -1;

    private String[] cityFarmacies, nameFarmacies, positionFarmacies, phoneFarmacies;
    /**
     * Each row has a single column, holding the one hours cell of each pharmacy.
     */
    private String[][] hoursFarmacies;
    private static final int SEVEN = 7;

    public SearchPharmacy_CA_CI_VS_AsynkTask(MainActivity activity, String url, ProgressDialog indeterminateDialog, String specificFarmacy, String prov){
        this.activity = activity;
        this.url = url;
        this.indeterminateDialog = indeterminateDialog;
        this.specificFarmacy = specificFarmacy;
        this.prov = prov;
    }



    protected Boolean doInBackground(Void... params) {

        Log.d("URL", url);

        return downloadInfoFarmacy(url);

    }

    private Boolean downloadInfoFarmacy(String urlFarmacy) {
        Document doc = null;

        Boolean noError;

        try {
            doc = Jsoup.connect(urlFarmacy).userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0").referrer("http://www.google.it").timeout(10000).get();
            // Requests the same URL a second time; this copy is used only so that the whole page
            // text can be logged.
            String titleWithUserAGent = Jsoup.connect(urlFarmacy).userAgent("Mozilla/5.0 (Windows NT 10.0; WOW64; rv:45.0) Gecko/20100101 Firefox/45.0").referrer("http://www.google.it").timeout(10000).get().text();

            Log.d("Info link", titleWithUserAGent);

            // Must run before the switch, which reads the counts it stores in pharmacies.
            showProvFoundedAndNumberOfPharmaciesPerProv(doc);

            // Both lists span all provinces in page order, so a province's block is reached by
            // skipping the entries of the provinces before it. Cells of other tables on the page
            // are left out, as the rows are in the count.
            Elements farmacy = doc.select("span.link");
            // The '+' adjacent-sibling selector keeps only tables placed directly after a province
            // heading.
            Elements cells = doc.select("div.province + table td");

            // each pharmacy takes five td cells; the provinces follow each other on the page in CA, CI, VS order
            switch (prov){
                case "CA":
                    setNamePharmacies(0, pharmacies[0],pharmacies[0], farmacy);
                    setHourPharmacies(1,pharmacies[0],cells);
                    setCityPharmacies(2,pharmacies[0],cells);
                    setPositionPharmacies(3,pharmacies[0],cells);
                    setPhonePharmacies(4,pharmacies[0],cells);
                    break;
                case "CI":
                    // With counts 10, 8 and 6, CI's names are items 10 to 17 of the name list, and
                    // its hours cells start at 1 + 10*5 = 51, then every fifth cell: 56, 61 and so
                    // on.
                    setNamePharmacies(pharmacies[0], pharmacies[0] + pharmacies[1],pharmacies[1], farmacy);
                    setHourPharmacies(1 + (pharmacies[0] * 5),pharmacies[1],cells);
                    setCityPharmacies(2 + (pharmacies[0] * 5),pharmacies[1],cells);
                    setPositionPharmacies(3 + (pharmacies[0] * 5),pharmacies[1],cells);
                    setPhonePharmacies(4 + (pharmacies[0] * 5),pharmacies[1],cells);
                    break;
                case "VS":
                    // VS starts after both earlier provinces; with counts 10, 8 and 6, its names
                    // are items 18 to 23 and its city cells start at 2 + 18*5 = 92.
                    setNamePharmacies((pharmacies[0] + pharmacies[1]),(pharmacies[0] + pharmacies[1] + pharmacies[2]), pharmacies[2], farmacy);
                    setHourPharmacies(1 + ((pharmacies[0] + pharmacies[1]) * 5),pharmacies[2],cells);
                    setCityPharmacies(2 + ((pharmacies[0] + pharmacies[1]) * 5),pharmacies[2],cells);
                    setPositionPharmacies(3 + ((pharmacies[0] + pharmacies[1]) * 5),pharmacies[2],cells);
                    setPhonePharmacies(4 + ((pharmacies[0] + pharmacies[1]) * 5),pharmacies[2],cells);
                    break;
            }

            indeterminateDialog.dismiss();
            noError = true;
        } catch (final IOException e) {

            indeterminateDialog.dismiss();
            Log.e("IOException", e.getMessage());
            noError = false;


        } catch (final NullPointerException e){
            // A NullPointerException, including one from a null prov, is reported like a
            // connection failure.
            indeterminateDialog.dismiss();
            Log.e("IOException", e.getMessage());
            noError = false;
        }


        return noError;


    }


    /**
     * Stores each heading's text in province in page order, then counts the pharmacies under each
     * heading.
     */
    private void showProvFoundedAndNumberOfPharmaciesPerProv(Document doc) {
        Elements provHeadings = doc.select("div.province");
        province = new String[provHeadings.size()];
        int i = 0;
        for(Element prov: provHeadings){
            province[i] = prov.text();
            i++;
        }

        showNumberOfPharmaciesPerProv(doc, province, provHeadings);
    }

    // counts the rows between table headers in the tables that follow the province headings: each
    // header starts the table of the next province
    private void showNumberOfPharmaciesPerProv(Document doc, String[] province, Elements provHeadings) {
        // Rows of all the province tables in page order, header rows included.
        Elements rows = doc.select("div.province + table tr");
        int countPharmacies= 0;
        pharmacies = new Integer[provHeadings.size()];
        int i = 0;
        for(Element pharCurrent: rows){
            String currentTR = pharCurrent.text();
            // A header row seen after other rows closes the previous table, whose count includes
            // its own header, hence the minus 1. E.g. rows H, a, b, H, c store 2 for the first
            // table here, and the last table gets 1 after the loop.
            if(currentTR.equals("Ragione sociale Farmacia \u00a0 Comune Indirizzo Telefono") && countPharmacies != 0){
                pharmacies[i] = countPharmacies - 1;
                countPharmacies = 0;
                i++;
            }
            Log.e("tr: ", "" + currentTR);
            countPharmacies++;
        }
        // The last table has no header after it, so its count is stored once the loop ends.
        pharmacies[i] = countPharmacies - 1;
        for(int j = 0; j < province.length; j++){

            Log.d("# pharmacies per ", province[j]+ " : " + pharmacies[j]);
        }


    }

    /**
     * Copies items beginPosition to positionToStop - 1 of the name list; sizeArray also bounds the
     * loop, so the array is not overrun if the two limits disagree.
     */
    private void setNamePharmacies(int beginPosition, int positionToStop, int sizeArray, Elements allNames){


        nameFarmacies = new String[sizeArray];

        int i = 0;

        for (int k = beginPosition; k < positionToStop && i < sizeArray; k++, i++){
            nameFarmacies[i] = allNames.get(k).text();
            Log.d("farmacy name", "[" + i + "] - " + nameFarmacies[i]);
        }

    }

    private void setHourPharmacies(int position, int sizeArray, Elements allHours){

        int i = 0, j = 0;

        // Each row has one slot, so j stays 0 and i selects the row.
        hoursFarmacies = new String[sizeArray][1];

        int positionToStop = allHours.size();

        // Starting at the pharmacy's hours cell, a step of 5 lands on the same column of the next
        // pharmacy; the loop stops at sizeArray rows or at the end of the cell list, leaving any
        // later slots null.
        for (int k = position; k < positionToStop && i < sizeArray; k+=5, i++){
            hoursFarmacies[i][j] = allHours.get(k).text();
            Log.d("farmacy hour", "[" + i + "]" + " - " + hoursFarmacies[i][j]);
        }

    }

    //(Method setCity) set the farmacy's city to cityFarmacies array from Element list
    public void setCityPharmacies(int position, int sizeArray, Elements allCities){

        cityFarmacies = new String[sizeArray];

        int positionToStop = allCities.size();
        int i = 0;

        // Same stride-of-5 walk as the hours, starting at the city column, offset 2 within each
        // pharmacy.
        for (int k = position; k < positionToStop && i < sizeArray; k+=5, i++){
            cityFarmacies[i] = allCities.get(k).text();
            Log.d("farmacy city", "[" + i + "] - " + cityFarmacies[i]);
        }

    }
    //(Method setPosition) set the farmacy's position to positionFarmaci array from Element list
    public void setPositionPharmacies(int position, int sizeArray, Elements allPositions){

        positionFarmacies = new String[sizeArray];

        int positionToStop = allPositions.size();
        int i = 0;

        // Same walk, starting at the address column, offset 3.
        for (int k = position; k < positionToStop && i < sizeArray; k+=5, i++){
            positionFarmacies[i] = allPositions.get(k).text();
            Log.d("farmacy position", "[" + i + "] - " + positionFarmacies[i]);
        }

    }
    //(Method setPhone) set the farmacy's phone to phoneFarmacies array from Element list
    public void setPhonePharmacies(int position, int sizeArray, Elements allPhones){

        phoneFarmacies = new String[sizeArray];
        int positionToStop = allPhones.size();
        int i = 0;

        // Same walk, starting at the phone column, offset 4.
        for (int k = position; k < positionToStop && i < sizeArray; k+=5, i++){
            phoneFarmacies[i] = allPhones.get(k).text();
            Log.d("farmacy phone", "[" + i + "] - " + phoneFarmacies[i]);
        }

    }

    @Override
    protected void onPostExecute(Boolean result) {
        final SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity);

        // This local prov is read from preferences and shadows the province code passed to the
        // constructor; it is only appended to the no-results message.
        final String prov = sharedPreferences.getString("prov", "Cagliari (CA)");
        Log.d("pref string prov", prov);

        super.onPostExecute(result);


        if (result) {

            activity.setInfoFarmacies(cityFarmacies, nameFarmacies, positionFarmacies, phoneFarmacies, hoursFarmacies, specificFarmacy);

        } else {

            // zeroFarmacy is never changed in this class, so a false result always shows the
            // connection error.
            if (zeroFarmacy == 0) {


                if (prov == null){

                    activity.setError(activity.getResources().getString(R.string.title_error_nofarmacies), activity.getResources().getString(R.string.content_error_general_nofarmacies));
                } else {

                    activity.setError(activity.getResources().getString(R.string.title_error_nofarmacies), activity.getResources().getString(R.string.content_error_nofarmacies) + prov);
                }
            } else if (zeroFarmacy == -1) {
                activity.setError(activity.getResources().getString(R.string.title_error_connection), activity.getResources().getString(R.string.content_error_connection));

            }
        }
    }

}
