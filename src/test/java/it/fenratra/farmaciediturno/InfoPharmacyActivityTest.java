/*
 * Tests of the detail screen reached by tapping a list card. They cover what it shows, the maps
 * intent a tap on the address sends, and the calling flow with its telephony check, CALL_PHONE
 * permission and number chooser. They also cover the back arrow. Most tests build a one-card list
 * through open, so their data does not depend on the downloaded pages; the first two go through a
 * real search.
 */
package it.fenratra.farmaciediturno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import it.fenratra.farmaciediturno.recycler.MyFarmacyAdapter;

import java.util.Collections;

public class InfoPharmacyActivityTest extends AppTest {

    /**
     * Ids of the seven hours views, in the same weekday order as WEEK.
     */
    private static final int[] HOURS = {R.id.txt_hour0, R.id.txt_hour1, R.id.txt_hour2, R.id.txt_hour3,
            R.id.txt_hour4, R.id.txt_hour5, R.id.txt_hour6};

    /**
     * Opens the detail screen from a card of MyFarmacyAdapter showing this one pharmacy.
     */
    private static InfoPharmacyActivity open(String city, String phone) throws Exception {
        prefs().edit().putString("prov", "Sassari (SS)").commit();
        MainActivity main = AppDriver.launch().get();
        ((RecyclerView) main.findViewById(R.id.list_farmacy)).setAdapter(new MyFarmacyAdapter(
                Collections.singletonList(new Pharmacy(city, "Farmacia Test", "Via Roma 7", phone, WEEK)), main));
        // Card 0 is always the pharmacy given, since the adapter set just above holds nothing
        // else.
        return openCard(main, 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void call(Activity info) {
        info.findViewById(R.id.txt_phone).performClick();
    }

    private static void chooseNumber(int index) throws Exception {
        // A negative index skips the choice, so OK is pressed with no number picked.
        if (index >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        }
        pressOk();
    }

    private static String calledNumber(Activity info) {
        Intent call = shadowOf(info).getNextStartedActivity();
        // Example: a phone "079 888" gives data tel:079888, with the space dropped.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    @Test
    public void tappedCardShowsCityNameAddressPhoneAndSevenHoursLines() throws Exception {
        // Card 1 of the Sassari search is the second card in list order.
        InfoPharmacyActivity info = openCard(AppDriver.firstSearch("Sassari (SS)"), 1);
        // The action bar title is the city, not the pharmacy name.
        assertEquals("Sassari", info.getSupportActionBar().getTitle());
        assertEquals("Farmacia Emiciclo", text(info, R.id.txt_farmacy_name));
        assertEquals("Via Roma 7", text(info, R.id.txt_position));
        // All numbers show on one line, joined by a comma and a space.
        assertEquals("079 123456, 079 654321", text(info, R.id.txt_phone));
        for (int i = 0; i < HOURS.length; i++) {
            assertEquals(WEEK[i], text(info, HOURS[i]));
            assertEquals(View.VISIBLE, info.findViewById(HOURS[i]).getVisibility());
        }
    }

    @Test
    public void cagliariShowsOneHoursLineAlsoWhenNoProvinceWasStored() throws Exception {
        // The picker of this first launch is cancelled, so no province is stored before the second
        // launch.
        AppDriver.launch();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        MainActivity main = AppDriver.launch().get();
        // Only the second launch is settled and read. Its first card's detail screen has just the
        // first hours line filled, and the other six views are hidden.
        AppDriver.settle();
        InfoPharmacyActivity info = openCard(main, 0);
        assertEquals("Lun 9-13", text(info, R.id.txt_hour0));
        for (int i = 1; i < HOURS.length; i++) {
            assertEquals(View.GONE, info.findViewById(HOURS[i]).getVisibility());
        }
    }

    @Test
    public void mapSearchesTheAddressAndCityOrElseTheName() throws Exception {
        InfoPharmacyActivity info = open("Sassari", "079 1");
        info.findViewById(R.id.txt_position).performClick();
        Intent map = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("com.google.android.apps.maps", map.getPackage());
        // The query is the address, a comma and the city.
        assertEquals("geo:0,0?q=Via Roma 7, Sassari", map.getData().toString());

        // With a null city, the query falls back to the pharmacy name alone.
        info = open(null, "079 1");
        info.findViewById(R.id.txt_position).performClick();
        assertEquals("geo:0,0?q=Farmacia Test", shadowOf(info).getNextStartedActivity().getData().toString());
    }

    @Test
    public void callAsksForThePermissionThenCallsTheNumberChosenOfSeveral() throws Exception {
        InfoPharmacyActivity info = open("Sassari", "079 123456, 079 654321");
        call(info);
        PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Consumed here so that the next started activity read later is the call intent.
        shadowOf(info).getNextStartedActivity(); // the system screen that asks for it
        // Granted in the shadow as well, so the activity's own permission check passes once the
        // result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Index 1 picks the second of the two numbers, 079 654321, which is dialled as
        // tel:079654321.
        chooseNumber(1);
        assertEquals("tel:079654321", calledNumber(info));
    }

    @Test
    public void callNeedsTelephonyAndAfterADenialOffersToAskAgain() throws Exception {
        InfoPharmacyActivity info = open("Sassari", "079 1");
        TelephonyManager telephony = (TelephonyManager) info.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type, the device counts as unable to call: a dialog shows and no
        // permission is requested.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        call(info);
        assertEquals("Chiamate non supportate: Questo dispositivo non può effettuare chiamate.", AppDriver.dialog());
        assertNull(shadowOf(info).getLastRequestedPermission());

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        call(info);
        PermissionsRequest request = shadowOf(info).getLastRequestedPermission();
        info.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, a warning shows; its OK requests the permission again, as the new
        // request object proves.
        assertEquals("Attenzione: Per chiamare la farmacia concedi all'app il permesso di effettuare chiamate.",
                AppDriver.dialog());
        pressOk();
        assertNotSame(request, shadowOf(info).getLastRequestedPermission());
    }

    @Test
    public void oneNumberIsCalledAtOnceAndOfSeveralOnlyATappedOne() throws Exception {
        // Granted before the tap, so the call goes out with no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        InfoPharmacyActivity info = open("Sassari", "079 888");
        call(info);
        assertEquals("tel:079888", calledNumber(info));

        info = open("Sassari", "070 1, 070 2, 070 3");
        call(info);
        // Pressing OK with nothing chosen starts no call.
        chooseNumber(-1);
        assertNull(shadowOf(info).getNextStartedActivity());
        call(info);
        // Index 2 is the third number, 070 3, which is dialled as tel:0703.
        chooseNumber(2);
        assertEquals("tel:0703", calledNumber(info));
    }

    @Test
    public void toolbarBackArrowClosesTheScreen() throws Exception {
        InfoPharmacyActivity info = open("Sassari", "079 1");
        pressBackArrow(info);
        assertTrue(info.isFinishing());
    }
}
