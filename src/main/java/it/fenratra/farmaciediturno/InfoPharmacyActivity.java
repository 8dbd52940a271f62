/*
 * Shows one pharmacy's details carried in the launching intent (name, address, phone and opening
 * hours) and lets the user open a map search or place a call. onCreate binds the views and reads
 * the stored province, which setValue uses to decide whether one or seven hour lines appear.
 * Calling runs startCallNumber, then checkCallPermissionGranted, then onRequestPermissionsResult
 * when a request was needed, and ends in startCallIntent, which dials directly or through
 * chooseNumberToCall. The map and call actions read the address and phone back from the shown text
 * views, which setValue filled from the intent extras.
 */
package it.fenratra.farmaciediturno;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

/**
 * startMapsView and startCallNumber are public and take a single View, the signature Android
 * requires for handlers named in a layout's onClick attribute.
 */
public class InfoPharmacyActivity extends AppCompatActivity {

    /**
     * Kept after onCreate so that setValue and startMapsView can read the extras later.
     */
    private Intent intent;
    private SharedPreferences prefs;
    private TextView name, position, phone, hour0, hour1, hour2, hour3, hour4, hour5, hour6;
    /**
     * Matched in onRequestPermissionsResult; results carrying any other code go to the superclass.
     */
    private static final int REQUEST_CODE_PERMISSION = 2455;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infofarmacy);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // This navigation icon produces android.R.id.home, which onOptionsItemSelected turns into
        // a back press.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setSupportActionBar(toolbar);

        intent = getIntent();
        getSupportActionBar().setTitle(intent.getStringExtra("CITY"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored province, the same default as MainActivity.
        String prov = prefs.getString("prov", "Cagliari (CA)");

        name = (TextView) findViewById(R.id.txt_farmacy_name);
        position = (TextView) findViewById(R.id.txt_position);
        phone = (TextView) findViewById(R.id.txt_phone);
        hour0 = (TextView) findViewById(R.id.txt_hour0);
        hour1 = (TextView) findViewById(R.id.txt_hour1);
        hour2 = (TextView) findViewById(R.id.txt_hour2);
        hour3 = (TextView) findViewById(R.id.txt_hour3);
        hour4 = (TextView) findViewById(R.id.txt_hour4);
        hour5 = (TextView) findViewById(R.id.txt_hour5);
        hour6 = (TextView) findViewById(R.id.txt_hour6);

        // Must come after all the findViewById calls, because setValue writes into those fields.
        setValue(prov);
    }

    private void setValue(String prov){

        name.setText(intent.getStringExtra("NAME"));
        position.setText(intent.getStringExtra("POSITION"));
        phone.setText(intent.getStringExtra("PHONE"));

        // Index 0 is always read, and the other branch reads indices 1 to 6, so those provinces
        // need a seven-entry HOURS array while the single-line provinces need only one entry.
        String[] hours = intent.getStringArrayExtra("HOURS");
        hour0.setText(hours[0]);

        // These provinces provide a single opening-hours line
        if(prov.equals("Cagliari (CA)") || prov.equals("Carbonia-Iglesias (CI)") || prov.equals("Medio Campidano (VS)")){
            // GONE, unlike INVISIBLE, frees the rows' space so no blank lines remain under the
            // single hours line.
            hour1.setVisibility(View.GONE);
            hour2.setVisibility(View.GONE);
            hour3.setVisibility(View.GONE);
            hour4.setVisibility(View.GONE);
            hour5.setVisibility(View.GONE);
            hour6.setVisibility(View.GONE);
        }else {
            hour1.setText(hours[1]);
            hour2.setText(hours[2]);
            hour3.setText(hours[3]);
            hour4.setText(hours[4]);
            hour5.setText(hours[5]);
            hour6.setText(hours[6]);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's back arrow; returning true marks the event as consumed.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void startMapsView(View v) {

        // Reads the address from the view, which setValue filled from the POSITION extra.
        String streetFarmacy = String.valueOf(position.getText());
        String city = intent.getStringExtra("CITY");
        String nameFarmacy = intent.getStringExtra("NAME");
        Uri gmmIntentUri;
        Intent mapIntent;

        // Without a city the search is the pharmacy name alone. With one, street "Via Roma 1" and
        // city "Cagliari" give "geo:0,0?q=Via Roma 1, Cagliari". In a geo URI, 0,0 with q means a
        // text search rather than fixed coordinates.
        if(city == null) {
            gmmIntentUri = Uri.parse("geo:0,0?q=" + nameFarmacy);
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // setPackage limits the view intent to that single maps app instead of offering a
            // chooser.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }else{
            gmmIntentUri = Uri.parse("geo:0,0?q=" + streetFarmacy + ", " + city);
            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        }
    }

    public void startCallNumber(View v){
        TelephonyManager tm = (TelephonyManager) v.getContext().getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no voice radio, so the user gets an explanatory
        // dialog and the permission flow is skipped.
        if(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ){
            Log.d("startCallNumber", "device doesn't support calls");
            showAlertNoSupportCalls(getResources().getString(R.string.title_error_calls),
                    getResources().getString(R.string.content_error_calls));
        }else {
            checkCallPermissionGranted();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkCallPermissionGranted(){
        // ContextCompat performs the check on every API level; when the permission is already
        // held, dialing starts at once.
        int callPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
        if (callPermission != PackageManager.PERMISSION_GRANTED){
            // The answer arrives asynchronously in onRequestPermissionsResult, tagged with the
            // same request code.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_PERMISSION);
        } else {
            startCallIntent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CODE_PERMISSION: {
                // An empty grantResults happens when the request is interrupted, and it is handled
                // the same as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startCallIntent();
                }else {
                    showMessageToGrantPermission(getResources().getString(R.string.title_attention_permission),
                            getResources().getString(R.string.title_message_permission));
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showMessageToGrantPermission(String title, String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("RIFIUTA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onResume();
                    }
                })
                .setPositiveButton("ACCETTA", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting re-runs the check, which requests the permission again while
                        // it is still missing.
                        checkCallPermissionGranted();
                    }
                })
                .show();
    }

    private void startCallIntent(){
        final Intent callIntent = new Intent(Intent.ACTION_CALL);
        // Spaces are removed before splitting on commas, so "070 123, 070 456" gives ["070123",
        // "070456"]. Text without a comma gives one element, and empty text gives a single empty
        // string.
        final String[] tels = String.valueOf(phone.getText()).replace(" ", "").split(",");
        Log.d("tels size", String.valueOf(tels.length));

        if(tels.length> 1){
            // The same ACTION_CALL intent is passed on, so the dialog only has to set its tel:
            // data.
            chooseNumberToCall(tels, callIntent);
        }else {
            Log.d("Calling number", tels[0]);
            callIntent.setData(Uri.parse("tel:" + tels[0]));
            startActivity(callIntent);
        }
    }

    private void chooseNumberToCall(final String[] tels, final Intent callIntent){
        // A one-element array lets the anonymous listeners write the choice, since captured locals
        // must be final. It starts as an empty string so the call button can tell that nothing was
        // tapped.
        final String[] choice = {new String()};
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_choose_number)
                .setSingleChoiceItems(tels, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Every position stores the number tapped.
                        switch (i){
                            case 0:
                                Log.d("case 0", tels[0]);
                                choice[0] = tels[0];
                                break;
                            case 1:
                                Log.d("case 0", tels[1]);
                                choice[0] = tels[1];
                                break;
                            default:
                                Log.d("case default", tels[i]);
                                choice[0] = tels[i];
                                break;
                        }
                    }
                })
                .setPositiveButton(R.string.positive_button_call, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no number tapped, no call starts.
                        if(!choice[0].isEmpty()){
                            Log.d("Calling number", choice[0]);
                            callIntent.setData(Uri.parse("tel:" + choice[0]));
                            startActivity(callIntent);
                        }
                    }
                })
                .show();
    }

    /**
     * The button's listener does nothing, because AlertDialog buttons dismiss the dialog by
     * default.
     */
    private void showAlertNoSupportCalls(String title, String message){
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.generic_positive_button, new DialogInterface.OnClickListener() {
                    // An empty listener still puts the button on the dialog, so the user has a
                    // visible way to close it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
}
