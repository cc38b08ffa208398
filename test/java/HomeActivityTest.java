/*
 * Tests HomeActivity through Phone against a WeatherServer that is started once for the class on a
 * free local port. Before each test, weather.host (the property JsonParser reads) is pointed at
 * that server. Two tests point it elsewhere, at a closed port or at their own server. Each test
 * sets up saved preferences, permission answers, location fixes or a missing network, then
 * launches the activity. It then checks the screen, the saved preferences, started intents,
 * toasts, dialogs and the interstitial's loaded flag. Phone.settle is what lets background fetches
 * finish and post their results before a check.
 */
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the app's HomeActivity, and the rules they rest on, under Robolectric with the
 * weather stand-in. Both apps run these tests, each against its own HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Shared by every test in the class; it is started in startWeather and stopped in stopWeather.
     */
    private static WeatherServer weather;
    private static String weatherHost;

    /**
     * The activity under test. Each launch replaces it, and the view, text, string and
     * interstitial helpers always read from the latest one.
     */
    private Activity home;

    @BeforeClass
    public static void startWeather() throws IOException {
        // Port 0 lets the system pick a free port. The path is relative to a working directory one
        // level below the folder that holds stubs.
        weather = new WeatherServer(0, Path.of("../stubs/weather/places.csv"));
        weatherHost = "http://127.0.0.1:" + weather.port();
    }

    @AfterClass
    public static void stopWeather() {
        weather.stop();
    }

    @Before
    public void pointAtWeather() {
        // Reset before every test because aFetchFromADownServiceOrWithNoResultsChangesNothing and
        // windBearings... change the property partway through.
        System.setProperty("weather.host", weatherHost);
    }

    @Test
    public void firstLaunchShowsLoadingAsksForLocationThenShowsTheWeatherThereAndSavesThePlace() throws Exception {
        // A first launch, with no saved weather and no extras, shows the loading state and keeps
        // Rate disabled until some weather is on screen.
        home = Phone.launch(null);
        assertEquals(string("Loading"), text("DayMain"));
        assertEquals("loading", Phone.image(screen(), "WeatherImgMain"));
        assertFalse(view("Rate").isEnabled());
        assertTrue(askedForLocation());

        Phone.allowLocation();
        Phone.answerPermission(home, PERMISSION_GRANTED);
        assertEquals(string("Locating"), ShadowToast.getTextOfLatestToast());
        // The server answers with the place in places.csv nearest to this fix; here that is
        // Helsinki.
        Phone.fix(60.17, 24.94);

        // 30°F is -1.11°C and shows as -1, and 20°F as -6: the conversion truncates toward zero.
        assertEquals("Helsinki\n-1 °C\nCloudy\n" + weekday(0) + "\nSunrise: 9:10 am\nSunset: 3:13 pm\nHumidity: 88\n"
                        + "Wind: SSW 11 mph\nPressure: 29.85 in\n[w_cloud]\n"
                        + weekday(1) + " | [w_snow] | Snow | -6 / -1 °C\n"
                        + weekday(2) + " | [w_cloud] | Mostly cloudy (day) | -7 / -2 °C\n"
                        + weekday(3) + " | [w_shower] | Light snow showers | -11 / -4 °C\n"
                        + weekday(4) + " | [w_clear] | Sunny | -12 / -6 °C\n",
                Phone.screen(home));
        // Rate turns on once the weather is shown. The fixed place is then saved as the strings
        // "60.17" and "24.94".
        assertTrue(view("Rate").isEnabled());
        assertEquals("60.17", saved().getString("Lat", null));
        assertEquals("24.94", saved().getString("Lng", null));
    }

    @Test
    public void nextLaunchShowsTheSavedWeatherAtOnceThenFetchesItForTheSavedPlaceWithoutLocating() throws Exception {
        // This is the Oulu coordinates from saveWeather, with code 32 and an empty forecast, so
        // the saved copy shows before any fetch.
        saveWeather("32", "[]");
        home = Phone.launch(null);
        assertEquals("Saved", text("CityName"));
        assertEquals("Sunny", text("WeatherMain"));

        // Settling lets the fetch for the saved coordinates finish. The city then changes from
        // "Saved" to the place the server finds nearest to 65.01, 25.47.
        Phone.settle();
        assertEquals("Oulu", text("CityName"));
        assertFalse(askedForLocation());
    }

    @Test
    public void launchWithCoordinatesShowsTheirWeatherWithoutSavingThem() throws Exception {
        // Coordinates passed in the launch intent's extras take the place of a location fix.
        Bundle extras = new Bundle();
        extras.putDouble("lat", 38.42);
        extras.putDouble("lng", 27.14);
        home = Phone.launch(extras);
        Phone.settle();

        assertEquals("Izmir", text("CityName"));
        // 57°F is 13.89°C and shows as 13: truncated, not rounded.
        assertEquals("13 °C", text("DegreeMain"));
        // Weather fetched for passed-in coordinates leaves the saved place untouched.
        assertFalse(saved().contains("Lat"));
    }

    @Test
    public void offlineShowsNoInternetOrTheSavedWeather() throws Exception {
        // With no active network, a launch with nothing saved shows the NoInter text and the error
        // image.
        goOffline();
        home = Phone.launch(null);
        assertEquals(string("NoInter"), text("DayMain"));
        assertEquals("error", Phone.image(screen(), "WeatherImgMain"));
        assertFalse(view("Rate").isEnabled());

        // The same offline state, now with saved weather: the saved copy is shown, and Rate is
        // enabled because weather is on screen.
        saveWeather("32", "[]");
        home = Phone.launch(null);
        Phone.settle();
        assertEquals("Saved", text("CityName"));
        assertTrue(view("Rate").isEnabled());
    }

    @Test
    public void searchLocatesAgainShowsTheNewPlaceAndALoadedInterstitial() throws Exception {
        // Location is allowed before launch, so the first fix brings the weather and loads the
        // interstitial.
        Phone.allowLocation();
        home = Phone.launch(null);
        Phone.fix(60.17, 24.94);
        InterstitialAd interstitial = interstitial();
        assertTrue(interstitial.isLoaded());

        view("Search").performClick();
        Phone.fix(41.01, 28.98);
        assertEquals("Istanbul", text("CityName"));
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void searchShowsALoadedInterstitialOnTheFirstAndThirdTapOfEveryFour() throws Exception {
        Phone.allowLocation();
        home = Phone.launch(null);
        Phone.settle();
        InterstitialAd interstitial = interstitial();
        StringBuilder shown = new StringBuilder();
        // After each tap, "ad" is recorded if the interstitial is no longer loaded (it was shown)
        // and "-" if it still is. Reloading and settling after every tap keeps an ad ready, so
        // only the tap count decides. Taps 1, 3 and 5 show it; tap 5 is the first tap of the
        // second group of four.
        for (int tap = 1; tap <= 5; tap++) {
            view("Search").performClick();
            shown.append(interstitial.isLoaded() ? "-" : "ad");
            interstitial.loadAd(new AdRequest.Builder().build());
            Phone.settle();
        }
        assertEquals("ad-ad-ad", shown.toString());
    }

    @Test
    public void missingPermissionIsAskedOnlyAfterALoadedInterstitialIsClosed() throws Exception {
        home = Phone.launch(null);
        // The first permission request, made at launch, is denied, so later taps still have no
        // permission.
        Phone.answerPermission(home, PERMISSION_DENIED);
        // The first tap shows the interstitial itself, so the permission is asked at once.
        view("Search").performClick();
        Phone.answerPermission(home, PERMISSION_DENIED);
        interstitial().loadAd(new AdRequest.Builder().build());
        Phone.settle();

        view("Search").performClick();
        assertFalse(askedForLocation());
        Phone.settle();
        assertTrue(askedForLocation());
    }

    @Test
    public void approximateLocationIsEnoughADeniedOrInterruptedRequestOffersRetryOrCancelAndDeniedForGoodOpensTheAppSettings() throws Exception {
        home = Phone.launch(null);
        // The answers go to the requested names in order. One denied and one granted is still
        // enough to start locating.
        Phone.answerPermission(home, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals(string("Locating"), ShadowToast.getTextOfLatestToast());

        // Revoking coarse leaves the app with no location permission, so the next launch asks
        // again.
        shadowOf(Phone.app()).denyPermissions(ACCESS_COARSE_LOCATION);
        home = Phone.launch(null);
        // With a rationale due, a denial brings up the permission_denied_title dialog, whose
        // positive button asks again.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        Phone.answerPermission(home, PERMISSION_DENIED);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("permission_denied_title"), shadowOf(rationale).getTitle().toString());
        press(rationale, DialogInterface.BUTTON_POSITIVE);
        assertTrue(askedForLocation());

        // A second denial, followed by the dialog's negative button, leaves no loaded interstitial
        // and shows the QiblaAllow toast.
        Phone.answerPermission(home, PERMISSION_DENIED);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(interstitial().isLoaded());
        assertEquals(string("QiblaAllow"), ShadowToast.getTextOfLatestToast());

        home = Phone.launch(null);
        // With no rationale due, a later denial counts as denied for good.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
        // An interrupted request, which answers with no permissions, offers retry too.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Retrying from the dialog asks again; denying then toasts and opens this app's details
        // page in Settings, addressed by a package: URI.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Phone.answerPermission(home, PERMISSION_DENIED);
        assertEquals(string("allowAccessSettings"), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
    }

    @Test
    public void locationOffShowsADialogWhoseSettingsOpensLocationSettingsAndWhoseCancelShowsTheAdAndNetworkLocationAloneLocates() throws Exception {
        // Only the permissions are granted here. Unlike Phone.allowLocation, network location is
        // not turned on, and the launch shows the location dialog.
        shadowOf(Phone.app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        home = Phone.launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string("GPSAlertDialogTitle"), shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        home = Phone.launch(null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Settling first lets the interstitial's load finish, so its not being loaded after Cancel
        // shows that Cancel displayed it.
        Phone.settle();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(interstitial().isLoaded());

        // With GPS off and network location on, a network fix still brings the weather.
        shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Phone.locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        home = Phone.launch(null);
        // A fix from the network provider alone is enough; the nearest place to 66.5, 25.73 is
        // Rovaniemi.
        Phone.fix(LocationManager.NETWORK_PROVIDER, 66.5, 25.73);
        assertEquals("Rovaniemi", text("CityName"));
    }

    @Test
    public void mailOpensAChooserForAMailToTheDeveloper() throws Exception {
        home = Phone.launch(null);
        view("Mail").performClick();

        // The mail goes out as an ACTION_SENDTO intent wrapped in a chooser, with a subject
        // beginning "Contact" and some body text.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Contact"));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePageOrItsWebPageWhenNoAppTakesMarketLinks() throws Exception {
        // Offline with saved weather, Rate is enabled without any fetch.
        goOffline();
        saveWeather("32", "[]");
        home = Phone.launch(null);
        view("Rate").performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + home.getPackageName());
        // A browser is registered for the web URL only. With checkActivities on, Robolectric
        // throws when starting an intent that nothing resolves, so the market link fails and the
        // app falls back to the web page.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browse";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(Phone.app()).checkActivities(true);
        view("Rate").performClick();
        assertEquals(web, shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void bannerShowsOnlyOnceAnAdHasLoaded() throws Exception {
        home = Phone.home(null).create().get();
        assertEquals(View.GONE, view("adViewMain").getVisibility());
        Phone.settle();
        assertEquals(View.VISIBLE, view("adViewMain").getVisibility());
    }

    @Test
    public void aFetchFromADownServiceOrWithNoResultsChangesNothing() throws Exception {
        saveWeather("32", "[]");
        // The socket is closed as the try ends, leaving a port with nothing listening. The fetch
        // then fails, JsonParser gives an empty JSONObject, and the saved weather stays on screen.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weather.host", "http://127.0.0.1:" + closed.getLocalPort());
        }
        home = Phone.launch(null);
        Phone.settle();
        assertEquals("Saved", text("CityName"));

        pointAtWeather();
        Bundle nowhere = new Bundle();
        // NaN coordinates give the server a query its coordinate pattern cannot read, so it
        // answers with count 0. The screen's city is cleared, but the saved CityName is kept.
        nowhere.putDouble("lat", Double.NaN);
        nowhere.putDouble("lng", Double.NaN);
        home = Phone.launch(nowhere);
        Phone.settle();
        assertEquals("", text("CityName"));
        assertEquals("Saved", saved().getString("CityName", null));
    }

    @Test
    public void savedCodesShowTheirConditionTextAndImageAndAnUnreadableDateShowsNoWeekday() throws Exception {
        goOffline();
        // The first entry is today. Its date, a Sunday, fills DayMain and it gets no row, so
        // eleven entries give ten rows.
        StringBuilder forecast = new StringBuilder("[{\"date\":\"13 Dec 2026\",\"code\":\"0\",\"low\":\"32\",\"high\":\"32\"}");
        // One entry per code. The expected text below pairs each code with its icon and condition
        // text.
        for (String code : new String[]{"32", "33", "27", "44", "20", "35", "11", "43", "47"}) {
            forecast.append(",{\"date\":\"14 Dec 2026\",\"code\":\"").append(code).append("\",\"low\":\"32\",\"high\":\"32\"}");
        }
        // "Dec 15" does not fit the "dd MMM yyyy" shape that the other dates use, so its row shows
        // no weekday.
        saveWeather("0", forecast.append(",{\"date\":\"Dec 15\",\"code\":\"1\",\"low\":\"32\",\"high\":\"32\"}]").toString());
        home = Phone.launch(null);

        // Lows and highs of 32°F show as 0 °C, while the saved Temp of 5 shows as is.
        String row = " | 0 / 0 °C\n";
        // Saved weather carries no sunrise, sunset, humidity, wind or pressure, so those empty
        // label lines are stripped before comparing.
        assertEquals("Saved\n5 °C\nTornado\nSunday\n[w_thunderstorm]\n"
                        + "Monday | [w_clear] | Sunny" + row
                        + "Monday | [w_clear] | Fair (night)" + row
                        + "Monday | [w_cloud] | Mostly cloudy (night)" + row
                        + "Monday | [w_fewcloud] | Partly cloudy" + row
                        + "Monday | [w_mist] | Foggy" + row
                        + "Monday | [w_rain] | Mixed rain and hail" + row
                        + "Monday | [w_shower] | Showers" + row
                        + "Monday | [w_snow] | Heavy snow" + row
                        + "Monday | [w_thunderstorm] | Isolated thundershowers" + row
                        + " | [w_thunderstorm] | Tropical storm" + row,
                Phone.screen(home).replaceAll("(Sunrise|Sunset|Humidity|Wind|Pressure): \n", ""));
    }

    @Test
    public void windBearingsShowAsCompassPointsANegativeOneTurnedPositiveAndOneOutOfRangeAsUnknown() throws Exception {
        // The columns follow WeatherServer: name, lat, lng, temp, code, humidity, pressure, wind
        // direction, wind speed, sunrise, sunset, then forecast. Only the bearings differ: -90,
        // 100 and 400.
        Path places = Files.createTempFile("places", ".csv");
        Files.write(places, ("West,0,-90,50,32,50,30.00,-90,5,7:00 am,5:00 pm,32/40/60\n"
                + "East,0,90,50,32,50,30.00,100,5,7:00 am,5:00 pm,32/40/60\n"
                + "Nowhere,0,180,50,32,50,30.00,400,5,7:00 am,5:00 pm,32/40/60\n").getBytes());
        WeatherServer bearings = new WeatherServer(0, places);
        System.setProperty("weather.host", "http://127.0.0.1:" + bearings.port());
        try {
            // -90 shows as W, the point for 270. 100 shows as E, and 400, past a full turn, shows
            // as Unknown. windAt's longitudes pick each place on the equator.
            assertEquals("Wind: W 5 mph", windAt(-90));
            assertEquals("Wind: E 5 mph", windAt(90));
            assertEquals("Wind: Unknown 5 mph", windAt(180));
        } finally {
            bearings.stop();
        }
    }

    /**
     * Launches at the given coordinates on the equator, waits for the fetch, and returns the Wind
     * line.
     */
    private String windAt(double lng) throws Exception {
        Bundle extras = new Bundle();
        extras.putDouble("lat", 0);
        extras.putDouble("lng", lng);
        home = Phone.launch(extras);
        Phone.settle();
        return text("Wind");
    }

    /** Saves weather as an earlier fetch would: city "Saved", 5 °C, the given code and forecast, at Oulu. */
    private void saveWeather(String code, String forecast) {
        // commit() writes synchronously, so the values are on disk before the launch that follows
        // reads them. Forecast holds the JSON array text of forecast entries.
        saved().edit().putString("CityName", "Saved").putInt("Temp", 5).putString("Code", code)
                .putString("Forecast", forecast).putString("Lat", "65.01").putString("Lng", "25.47").commit();
    }

    /** Whether the app has asked for a permission that is not answered yet. */
    private boolean askedForLocation() {
        // Peeking leaves the request queued, so answerPermission can still take it afterwards.
        ShadowActivity.IntentForResult request = shadowOf(home).peekNextStartedActivityForResult();
        return request != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction());
    }

    /** Presses a dialog's button and runs what the press sets off. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as a new permission request
        // or a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences saved() {
        // The same default SharedPreferences that PrefUtils reads and writes.
        return PreferenceManager.getDefaultSharedPreferences(Phone.app());
    }

    private static void goOffline() {
        // A null active network is how the app sees being offline.
        shadowOf((ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The interstitial HomeActivity shows, the ads stand-in's, to see whether it has been shown. */
    private InterstitialAd interstitial() throws ReflectiveOperationException {
        java.lang.reflect.Field field = home.getClass().getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(home);
    }

    private static String weekday(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, fromToday);
        // The full weekday name in the default locale; weekday(0) is today and weekday(1) is
        // tomorrow.
        return new SimpleDateFormat("EEEE").format(day.getTime());
    }

    private String string(String name) {
        // Resources are looked up by name so that the same test works with either app's R class.
        return home.getString(home.getResources().getIdentifier(name, "string", home.getPackageName()));
    }

    private View screen() {
        // The window's decor view is the root for every view lookup.
        return home.getWindow().getDecorView();
    }

    private View view(String id) {
        return Phone.view(screen(), id);
    }

    private String text(String id) {
        return Phone.text(screen(), id);
    }
}
