/*
 * Robolectric helpers that drive the app as a user would and read the screen back as strings.
 * AsyncTask's background work is routed through one shared executor and counted in submitted,
 * which settle uses to tell when every queued download, and whatever its result starts, has ended.
 * launch must come first, because only it installs that executor. All state is static, so it
 * carries over between launches and tests in the same JVM.
 */
package it.fenratra.farmaciediturno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app under Robolectric as a user would; shared by the tests and Start.
 */
final class AppDriver {

    /**
     * One thread, so tasks run in the order they were submitted; a no-op submitted last can finish
     * only after all earlier ones.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    /**
     * Counts the tasks handed to BACKGROUND; only its change between two reads matters, never its
     * absolute value.
     */
    private static int submitted;

    private AppDriver() {
    }

    /**
     * Starts the launcher activity that the manifest names. AsyncTask's background work runs on
     * one real thread, so that settle can wait for it.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        // Installed before the activity is built, so that an AsyncTask started while the activity
        // is set up already goes to BACKGROUND.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            submitted++;
            BACKGROUND.execute(task);
        });
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so whatever it starts on
        // creation is already under way when this returns.
        return Robolectric.buildActivity((Class<MainActivity>) launcher, intent).setup();
    }

    /**
     * Waits for every search started so far, and for what their results start in turn.
     */
    static void settle() throws Exception {
        int before;
        do {
            before = submitted;
            // Blocks until every task queued so far has run, or fails with a timeout after 30
            // seconds.
            BACKGROUND.submit(() -> { }).get(30, TimeUnit.SECONDS);
            // Idling the main looper delivers the results; if one of them starts another task,
            // submitted has grown and the loop runs again. Example: before is 1, the first
            // download's result starts a second one and submitted becomes 2, so a second pass
            // waits for it.
            shadowOf(Looper.getMainLooper()).idle();
        } while (submitted != before);
    }

    /**
     * In the province picker, taps the given label and presses OK.
     */
    static void pickProvince(String label) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        String[] provinces = picker.getContext().getResources().getStringArray(R.array.prov);
        // The label must match an entry of R.array.prov exactly, since the item is found by its
        // index there.
        shadowOf(picker).clickOnItem(Arrays.asList(provinces).indexOf(label));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * First launch: the province is picked and its full search has run.
     */
    static MainActivity firstSearch(String prov) throws Exception {
        MainActivity main = launch().get();
        pickProvince(prov);
        settle();
        return main;
    }

    /**
     * Title and message of the dialog on screen, or null when none is showing.
     */
    static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog counts as no dialog, so a loading indicator still on screen is not read
        // as a message.
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) {
            return null;
        }
        return shadowOf(dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage();
    }

    /**
     * Each card of the list: city, name, address, phone and first hours line.
     */
    static List<String> cards(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.list_farmacy);
        int width = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // A tall, exact height makes the RecyclerView lay out every item rather than only those
        // that fit a screen. Without this measure and layout it has no child views to read.
        int height = View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY);
        list.measure(width, height);
        list.layout(0, 0, 480, 100000);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // Fields are joined by " | ", so an empty phone gives two separators with nothing
            // between them.
            cards.add(text(card, R.id.city) + " | " + text(card, R.id.farmacy_name) + " | "
                    + text(card, R.id.position) + " | " + text(card, R.id.phone) + " | "
                    + text(card, R.id.spinner_hour));
        }
        return cards;
    }

    private static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
