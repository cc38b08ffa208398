import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app's real HomeActivity under Robolectric, which stands in for the phone: its
 * location permission and fixes, and what the screen shows.
 */
public class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The app's HomeActivity, started as the launcher does, with the given extras (or none). */
    static ActivityController<? extends Activity> home(Bundle extras) throws ClassNotFoundException {
        Class<? extends Activity> home =
                Class.forName(app().getPackageName() + ".HomeActivity").asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), home);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(home, intent);
    }

    /** Launches the app's HomeActivity and runs it until it is on the screen. */
    static Activity launch(Bundle extras) throws ClassNotFoundException {
        // setup() takes the activity through create, start, resume and visible. Posted work is not
        // run, so ads and fetches wait for settle().
        return home(extras).setup().get();
    }

    /**
     * Answers the app's permission request as the system's dialog would: one answer for every
     * permission asked, or an answer each.
     */
    static void answerPermission(Activity home, int... answers) {
        // This takes the pending request off the queue, so a second answer needs a second request.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // One answer applies to every permission asked. Otherwise there must be at least as
            // many answers as names, or the index goes out of range.
            results[i] = answers[answers.length == 1 ? 0 : i];
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                // Grants the permission as well, so a later permission check agrees with the
                // result delivered.
                shadowOf(app()).grantPermissions(names[i]);
            }
        }
        // Delivered as the result of the system's request-permissions activity, the way the
        // activity receives a real answer.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Grants the location permission and turns network location on (GPS is on already). */
    static void allowLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Gives the device a GPS fix and waits until the weather fetch it starts has ended. */
    static void fix(double lat, double lng) throws InterruptedException {
        fix(LocationManager.GPS_PROVIDER, lat, lng);
    }

    /** Gives the device a fix from the given provider and waits until the weather fetch it starts has ended. */
    static void fix(String provider, double lat, double lng) throws InterruptedException {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries the current time, like a fresh reading.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        settle();
    }

    /** Runs the main thread until the fetches started so far have ended and their results are shown. */
    static void settle() throws InterruptedException {
        // First run the main-thread work queued so far, which is where fetches get started.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch fetched = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time, in order, so this countdown runs only
        // after every task queued before it has finished. That is all the fetches started so far.
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        // Fails the test after 20 s rather than hanging on a fetch that never ends.
        if (!fetched.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the weather fetch did not end");
        }
        // Runs the results the finished fetches posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View view(View root, String id) {
        return root.findViewById(root.getResources().getIdentifier(id, "id", app().getPackageName()));
    }

    static String text(View root, String id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    /** The name of the drawable resource that an ImageView shows. */
    static String image(View root, String id) {
        return root.getResources().getResourceEntryName(shadowOf(((ImageView) view(root, id)).getDrawable()).getCreatedFromResId());
    }

    /** What the screen shows, a line for each part, the forecast a row a line. */
    static String screen(Activity home) {
        View root = home.getWindow().getDecorView();
        StringBuilder screen = new StringBuilder();
        for (String id : new String[]{"CityName", "DegreeMain", "WeatherMain", "DayMain", "Sunrise", "Sunset", "Humidity", "Wind", "Pressure"}) {
            // Each of these ids must be a TextView, or the cast throws.
            screen.append(text(root, id)).append('\n');
        }
        screen.append("[").append(image(root, "WeatherImgMain")).append("]\n");
        ListView list = (ListView) view(root, "WeatherLV");
        ListAdapter rows = list.getAdapter();
        // No adapter means no forecast yet, so no rows are printed.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // A null convertView builds a fresh row for each position.
            View row = rows.getView(i, null, list);
            screen.append(text(row, "DayList")).append(" | [").append(image(row, "WeatherImgList")).append("] | ")
                    .append(text(row, "WeatherList")).append(" | ").append(text(row, "DegreeList")).append('\n');
        }
        return screen.toString();
    }
}
