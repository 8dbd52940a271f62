/*
 * Tests PharmaciesDataSource and CustomAdapterFarmacy on their own, with no activity and no
 * PharmacySites, since neither touches the network. One test is a save, read and delete round trip
 * in SQLite; the other checks the rows a ListView gets from the adapter.
 */
package it.fenratra.farmaciediturno;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fenratra.farmaciediturno.database.PharmaciesDataSource;
import it.fenratra.farmaciediturno.list.CustomAdapterFarmacy;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Two pharmacies whose fields all differ, so a mixed-up column shows in the assertions.
     */
    private static final Pharmacy SASSARI = new Pharmacy("Sassari", "Farmacia Emiciclo", "Via Roma 7", "079 1", AppTest.WEEK);
    private static final Pharmacy ALGHERO = new Pharmacy("Alghero", "Farmacia Catalana", "Via Carlo Alberto 8", "079 2", AppTest.WEEK);

    @Test
    public void dataSourceSavesReadsAndDeletesPharmacies() throws Exception {
        PharmaciesDataSource dataSource = new PharmaciesDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        // savePharmacy returns a pharmacy, checked here through its name.
        assertEquals("Farmacia Emiciclo", dataSource.savePharmacy(SASSARI).getName());
        dataSource.savePharmacy(ALGHERO);

        List<Pharmacy> all = dataSource.getAllPharmacies();
        // Exactly two rows means the database held nothing before this test.
        assertEquals(2, all.size());
        // Entry 0 is the first one saved, so the read order follows insertion here.
        Pharmacy read = all.get(0);
        assertEquals(asList("Sassari", "Farmacia Emiciclo", "Via Roma 7", "079 1"),
                asList(read.getCity(), read.getName(), read.getPosition(), read.getPhone()));
        // The seven hours lines come back as an array equal to WEEK, element by element.
        assertArrayEquals(AppTest.WEEK, read.getHours());

        dataSource.deleteAllRecord();
        assertTrue(dataSource.getAllPharmacies().isEmpty());
        dataSource.close();
    }

    @Test
    public void customAdapterFillsTheCardsOfAListView() {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(new CustomAdapterFarmacy(RuntimeEnvironment.getApplication(), R.layout.farmacy,
                asList(SASSARI, ALGHERO)));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // A 2000-pixel exact height leaves room for both rows, so the ListView creates a child
        // view for each.
        list.layout(0, 0, 480, 2000);

        assertEquals(2, list.getChildCount());
        View card = list.getChildAt(1);
        assertEquals("Alghero", ((TextView) card.findViewById(R.id.city)).getText().toString());
        assertEquals("Farmacia Catalana", ((TextView) card.findViewById(R.id.farmacy_name)).getText().toString());
        assertEquals("Via Carlo Alberto 8", ((TextView) card.findViewById(R.id.position)).getText().toString());
        assertEquals("079 2", ((TextView) card.findViewById(R.id.phone)).getText().toString());
        // The hours view of a row shows only the first line of the week.
        assertEquals("Lun 9-13", ((TextView) card.findViewById(R.id.spinner_hour)).getText().toString());
    }
}
