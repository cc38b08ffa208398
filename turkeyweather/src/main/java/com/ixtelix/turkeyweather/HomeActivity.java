/*
 * Shows the current weather and a multi-day forecast for the device's location, with banner and
 * interstitial ads and Search, Mail and Rate buttons. On start it either redraws cached values
 * from PrefUtils or, when online, fetches fresh data. The coordinates come from the launching
 * intent's extras, from saved Lat/Lng preferences, or from a single location fix obtained through
 * getCurrentLoc and LocListener. Each path sets the shared Url field and runs AsyncTaskParseJson,
 * which downloads and parses the JSON, converts temperatures to Celsius, stores every value in
 * preferences and then calls Refresh on the UI thread. Refresh fills the views from those stored
 * values, so preferences serve as the cache between runs.
 */
package com.ixtelix.turkeyweather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ixtelix.turkeyweather.Adapters.WeatherAdapter;
import com.ixtelix.turkeyweather.Utils.Extensions;
import com.ixtelix.turkeyweather.Utils.JsonParser;
import com.ixtelix.turkeyweather.Utils.PrefUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity {

    TextView CityName, Degree, Day, Weather;
    ImageButton Search, Mail, Rate;
    ImageView WeatherImg;
    LocationManager locationManager;
    ListView LV;
    InterstitialAd mInterstitialAd;
    /**
     * Query address shared with AsyncTaskParseJson, which reads it inside doInBackground rather
     * than taking it as a parameter; every caller sets it right before execute().
     */
    String Url = "";
    TextView Sunrise, Sunset, Humidity, Wind, Pressure;
    boolean more = false;
    /**
     * Tap counter for the Search button that decides when the interstitial is shown; it cycles
     * through 0 to 3 as traced in ClickListeners.
     */
    int ad = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        CityName = findViewById(R.id.CityName);
        Degree = findViewById(R.id.DegreeMain);
        WeatherImg = findViewById(R.id.WeatherImgMain);
        Day = findViewById(R.id.DayMain);
        Weather = findViewById(R.id.WeatherMain);
        Search = findViewById(R.id.Search);
        Mail = findViewById(R.id.Mail);
        Rate = findViewById(R.id.Rate);
        Sunrise = findViewById(R.id.Sunrise);
        Sunset = findViewById(R.id.Sunset);
        Humidity = findViewById(R.id.Humidity);
        Wind = findViewById(R.id.Wind);
        Pressure = findViewById(R.id.Pressure);
        LV = findViewById(R.id.WeatherLV);

        final AdView mAdView = findViewById(R.id.adViewMain);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The banner is made visible only from onAdLoaded, so until an ad arrives it keeps the
        // visibility the layout gives it.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // The interstitial is loaded once here; later reloads happen only in the close listeners
        // that getCurrentLoc installs when it must ask for location permission.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest2);

        // Tints the weather icon, the three buttons and the five img views with the same colour
        // resource.
        WeatherImg.setColorFilter(getResources().getColor(R.color.colorUpper));
        Search.setColorFilter(getResources().getColor(R.color.colorUpper));
        Mail.setColorFilter(getResources().getColor(R.color.colorUpper));
        Rate.setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img1)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img2)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img3)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img4)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img5)).setColorFilter(getResources().getColor(R.color.colorUpper));

        // Both fonts are read from assets on every creation; createFromAsset throws if an asset is
        // missing, so the activity would fail to start.
        Typeface myFont = Typeface.createFromAsset(getAssets(), "font.ttf");
        Typeface myFontBold = Typeface.createFromAsset(getAssets(), "font-Bold.ttf");
        CityName.setTypeface(myFont);
        Degree.setTypeface(myFont);
        Day.setTypeface(myFontBold);
        Weather.setTypeface(myFont);

        // Listeners are attached before any fetch starts, so Search responds even while the first
        // load is pending.
        ClickListeners();

        // Without extras this is a normal launch; extras carrying lat and lng select a fixed
        // location and skip the location lookup.
        Bundle bundle = getIntent().getExtras();
        Location l = new Location("");

        if (bundle == null) {

            // Cached data is drawn first whenever a weather code was ever stored; otherwise, if
            // online, the views show a loading state, with Rate disabled until Refresh enables it
            // again.
            if (PrefUtils.isExists("Code", HomeActivity.this)) {
                Refresh();
            } else if (isNetworkAvailable()) {
                Weather.setText("");
                WeatherImg.setImageResource(R.drawable.loading);
                Day.setText(getString(R.string.Loading));
                CityName.setText("");
                Degree.setText("");
                Rate.setEnabled(false);
            }

            // Online without saved coordinates locates the device; online with saved coordinates
            // refetches for them; offline with no cache shows the no-internet state. Offline with
            // a cache keeps what Refresh drew.
            if (isNetworkAvailable() && !PrefUtils.isExists("Lat", HomeActivity.this)) {
                getCurrentLoc();
            } else if (isNetworkAvailable() && PrefUtils.isExists("Lat", HomeActivity.this)) {
                Url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%" +
                        "20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(" + PrefUtils.getString("Lat", HomeActivity.this) +
                        "%2C" + PrefUtils.getString("Lng", HomeActivity.this) + ")%22)&format=json&env=store%3A%2F%2Fdatatables" +
                        ".org%2Falltableswithkeys";
                new AsyncTaskParseJson().execute();
            } else if (!PrefUtils.isExists("Code", HomeActivity.this)) {
                Weather.setText("");
                WeatherImg.setImageResource(R.drawable.error);
                Day.setText(getString(R.string.NoInter));
                CityName.setText("");
                Degree.setText("");
                Rate.setEnabled(false);
            }
        } else {
            // getDouble returns 0.0 for a missing key, so extras without lat or lng query the
            // point 0,0.
            l.setLongitude(bundle.getDouble("lng"));
            l.setLatitude(bundle.getDouble("lat"));
            // The same URL-encoded query is built in three places, so a change to its format must
            // be repeated in the stored-coordinates branch and in LocListener.
            Url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%" +
                    "20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(" + l.getLatitude() +
                    "%2C" + l.getLongitude() + ")%22)&format=json&env=store%3A%2F%2Fdatatables" +
                    ".org%2Falltableswithkeys";
            new AsyncTaskParseJson().execute();
        }
    }

    /**
     * Wires the three header buttons: Search rations interstitials with the ad counter and
     * restarts location lookup, while Mail and Rate leave the app through intents with a fade
     * transition.
     */
    void ClickListeners() {
        Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an ad loaded every time, the counter runs 0 show→1, 1→2, 2 show→3, 3→0, so
                // the first and third of each four taps show the ad. If no ad is loaded at 0 or 2,
                // the tap still advances the counter.
                if (mInterstitialAd.isLoaded() && (ad == 0 || ad == 2)) {
                    ad += 1;
                    mInterstitialAd.show();
                } else if (ad == 3) {
                    ad = 0;
                } else {
                    ad += 1;
                }
                // Called on every tap, whether or not an ad was shown.
                getCurrentLoc();
            }
        });

        Mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the subject and
                // body are prefilled extras.
                Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:developer@mail.example"));
                Email.putExtra(Intent.EXTRA_SUBJECT, "Contact Alex Sample");
                Email.putExtra(Intent.EXTRA_TEXT, "Contact Alex Sample IOS and Android Developer " +
                        "\n About: Austria Weather");
                startActivity(Intent.createChooser(Email, "Contact Alex Sample"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        Rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The market scheme opens the store app. If no app handles it, the catch falls
                // back to the same listing over https.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags keep the store page out of this activity's back stack and open it as
                // a separate document task.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

    }


    /**
     * Fills every view from preferences written by AsyncTaskParseJson, so it must run on the UI
     * thread and only once Code and Forecast exist. Integer.parseInt and new JSONArray read those
     * values directly. Code serves both as an index into R.array.Weather and, through getIcon, as
     * a drawable name resolved with getIdentifier.
     */
    void Refresh() {
        Rate.setEnabled(true);
        CityName.setText(PrefUtils.getString("CityName", HomeActivity.this));
        // Temp is stored already in Celsius; only the forecast rows below still need conversion.
        Degree.setText(PrefUtils.getInt("Temp", HomeActivity.this) + " °C");
        Weather.setText(Extensions.UpperCase(getResources().getStringArray(R.array.Weather)[Integer.parseInt(PrefUtils.getString("Code", HomeActivity.this))]));
        // getIdentifier returns 0 when no drawable has the name that getIcon produced.
        WeatherImg.setImageResource(getResources().getIdentifier(getIcon(PrefUtils.getString("Code", HomeActivity.this)), "drawable", getPackageName()));
        Sunrise.setText("Sunrise: " + PrefUtils.getString("Sunrise", HomeActivity.this));
        Sunset.setText("Sunset: " + PrefUtils.getString("Sunset", HomeActivity.this));
        Humidity.setText("Humidity: " + PrefUtils.getString("Humidity", HomeActivity.this));
        Wind.setText("Wind: " + PrefUtils.getString("Wind", HomeActivity.this));
        Pressure.setText("Pressure: " + PrefUtils.getString("Pressure", HomeActivity.this));
        // A JSONException stops only the forecast part: the day label and list adapter stay as
        // they were, while the fields above are already updated.
        try {
            JSONArray jArr = new JSONArray(PrefUtils.getString("Forecast", HomeActivity.this));
            // Entry 0 is today. It only sets the day label and is left out of the list, which
            // starts at index 1.
            Day.setText(getToday(jArr.getJSONObject(0).getString("date")));
            ArrayList<ArrayList<String>> list = new ArrayList<>();
            for (int i = 1; i < jArr.length(); i++) {
                ArrayList<String> arr = new ArrayList<>();
                // Forecast values are Fahrenheit strings converted with (F − 32) / 1.8 and cast to
                // int, which truncates toward zero: 50 gives 10, 33 gives 0 (0.56) and 20 gives −6
                // (−6.67). Each row holds low, high, weekday, code and icon name in that order.
                arr.add(String.valueOf((int)((Integer.parseInt(jArr.getJSONObject(i).getString("low")) - 32) / 1.8)));
                arr.add(String.valueOf((int)((Integer.parseInt(jArr.getJSONObject(i).getString("high")) - 32) / 1.8)));
                arr.add(getToday(jArr.getJSONObject(i).getString("date")));
                arr.add(jArr.getJSONObject(i).getString("code"));
                arr.add(getIcon(jArr.getJSONObject(i).getString("code")));
                list.add(arr);
            }

            LV.setAdapter(new WeatherAdapter(HomeActivity.this, R.layout.weather_listview, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a condition code string to a drawable name by testing the groups in order; the first
     * group that lists a code wins, so 31 to 34 give w_clear.
     */
    String getIcon(String code) {

        if (code.equals("31") || code.equals("32") || code.equals("33") || code.equals("34") ||
                code.equals("36") || code.equals("25")) {
            return "w_clear";
        }

        if (code.equals("26") || code.equals("28") || code.equals("27")) {
            return "w_cloud";
        }

        if (code.equals("29") || code.equals("30") || code.equals("33") || code.equals("34") ||
                code.equals("44")) {
            return "w_fewcloud";
        }

        if (code.equals("19") || code.equals("20") || code.equals("21") || code.equals("22") ||
                code.equals("23") || code.equals("24")) {
            return "w_mist";
        }

        if (code.equals("5") || code.equals("6") || code.equals("8") || code.equals("9") ||
                code.equals("10") || code.equals("35")) {
            return "w_rain";
        }

        if (code.equals("14") || code.equals("40") || code.equals("42") || code.equals("46") ||
                code.equals("11") || code.equals("12")) {
            return "w_shower";
        }

        if (code.equals("13") || code.equals("15") || code.equals("16") || code.equals("17") ||
                code.equals("18") || code.equals("41") || code.equals("43")) {
            return "w_snow";
        }

        // Reached for every code not listed above, such as 0 to 4, 7, 37 to 39, 45 and 47, and
        // also for any non-numeric string.
        return "w_thunderstorm";

    }

    /**
     * Background fetch that extracts current conditions, today's low and high, the forecast array,
     * astronomy, atmosphere and wind, stores them all and then posts Refresh. It takes no
     * parameters and returns null; its results reach the UI only through preferences.
     */
    private class AsyncTaskParseJson extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            JsonParser jParser = new JsonParser();

            // getJSONFromUrl runs inside doInBackground, which keeps the network call off the UI
            // thread.
            JSONObject json = jParser.getJSONFromUrl(Url);
            try {

                // All parsing happens before any write below, so a JSONException anywhere leaves
                // the stored values unchanged and Refresh is not posted.
                JSONObject channel = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel");
                String name = channel.getJSONObject("location").getString("city");
                int fahrenheit = Integer.parseInt(channel.getJSONObject("item").getJSONObject("condition").getString("temp"));
                // Same truncating Celsius conversion as Refresh: 68 °F gives 20, and 40 °F gives 4
                // (4.44).
                int temp = (int) ((fahrenheit - 32) / 1.8);
                fahrenheit = Integer.parseInt(channel.getJSONObject("item").getJSONArray("forecast").getJSONObject(0).getString("low"));
                int tempLow = (int) ((fahrenheit - 32) / 1.8);
                fahrenheit = Integer.parseInt(channel.getJSONObject("item").getJSONArray("forecast").getJSONObject(0).getString("high"));
                int tempHigh = (int) ((fahrenheit - 32) / 1.8);
                String code = channel.getJSONObject("item").getJSONObject("condition").getString("code");
                // The whole forecast array, today included, is stored as JSON text for Refresh to
                // parse again.
                String forecast = channel.getJSONObject("item").getJSONArray("forecast").toString();
                String sunrise = channel.getJSONObject("astronomy").getString("sunrise");
                String sunset = channel.getJSONObject("astronomy").getString("sunset");
                String humidity = channel.getJSONObject("atmosphere").getString("humidity");
                // Wind reads as compass point, speed and speed unit; for example, a direction of
                // 100 becomes E.
                String wind = formatBearing(Double.parseDouble(channel.getJSONObject("wind").getString("direction"))) + " " +
                        channel.getJSONObject("wind").getString("speed") + " " +
                        channel.getJSONObject("units").getString("speed");
                String pressure = channel.getJSONObject("atmosphere").getString("pressure") + " " +
                        channel.getJSONObject("units").getString("pressure");

                PrefUtils.setString("CityName", name, HomeActivity.this);
                PrefUtils.setInt("Temp", temp, HomeActivity.this);
                PrefUtils.setInt("TempLow", tempLow, HomeActivity.this);
                PrefUtils.setInt("TempHigh", tempHigh, HomeActivity.this);
                PrefUtils.setString("Code", code, HomeActivity.this);
                PrefUtils.setString("Forecast", forecast, HomeActivity.this);
                PrefUtils.setString("Sunrise", sunrise, HomeActivity.this);
                PrefUtils.setString("Sunset", sunset, HomeActivity.this);
                PrefUtils.setString("Humidity", humidity, HomeActivity.this);
                PrefUtils.setString("Wind", wind, HomeActivity.this);
                PrefUtils.setString("Pressure", pressure, HomeActivity.this);

                // Views may only be touched on the UI thread, so Refresh is posted there after the
                // preferences are written.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        Refresh();
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }


    }

    /**
     * Starts a location fix. Without either location permission it requests both, after an
     * interstitial if one is loaded, and returns; onRequestPermissionsResult calls back here once
     * permission is granted. With permission it registers a LocListener for each enabled provider,
     * whose first fix triggers the fetch, and prompts for location settings if either provider is
     * off.
     */
    public void getCurrentLoc() {

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // When an ad is ready, the permission request waits until the ad closes. That
                // close listener reloads the ad and then replaces itself with one that only
                // reloads, so later closes do not ask again.
                if(mInterstitialAd.isLoaded()) {
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mInterstitialAd.loadAd(adRequest);
                            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    super.onAdClosed();
                                    AdRequest adRequest = new AdRequest.Builder().build();
                                    mInterstitialAd.loadAd(adRequest);
                                }
                            });
                        }
                    });

                    mInterstitialAd.show();
                }else{
                    // Request code 1 is the one onRequestPermissionsResult handles.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,  android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            return;
        }

        Toast.makeText(this, R.string.Locating, Toast.LENGTH_LONG).show();
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Updates every 1000 ms or 1 metre. The network provider is registered on its own
            // when it is available and enabled, whether GPS is or not.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, new LocListener());
        }
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, new LocListener());
        }

        Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (l == null) {
            l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The dialog appears when either provider is off, even if the other could still give a
        // fix; Cancel shows an interstitial if one is loaded.
        if (!gpsEnabled || !networkEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
            builder.setTitle(R.string.GPSAlertDialogTitle);
            builder.setMessage(R.string.GPSAlertDialogMessage);
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if(mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            });
            builder.show();
        }
    }

    /**
     * Handles request code 1, used by every permission request here. Success needs at least two
     * results with either one granted, after which it checks again and restarts getCurrentLoc. A
     * denial where no rationale may be shown sends the user to the app's settings page, and other
     * denials show showRationale. An empty result, as when the request is interrupted, also
     * reaches showRationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 1
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        getCurrentLoc();
                    }
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    Toast.makeText(this, R.string.allowAccessSettings, Toast.LENGTH_LONG).show();
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                } else {
                    showRationale();
                }
            }

        }
    }

    /**
     * Explains the denial. Retry repeats the same request with code 1, so the cycle through
     * onRequestPermissionsResult can repeat. Cancel shows a loaded interstitial and a toast.
     */
    private void showRationale() {
        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(R.string.permission_denied_title)
                .setMessage(R.string.permission_denied_location)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                        Toast.makeText(HomeActivity.this, R.string.QiblaAllow, Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Takes a single fix: the first update builds the query URL, starts the fetch, saves the
     * coordinates for the next launch and unregisters. GPS and network each get their own
     * instance, so each one removes only its own updates.
     */
    private class LocListener implements LocationListener {

        public void onLocationChanged(Location location) {

            Url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%" +
                    "20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(" + location.getLatitude() +
                    "%2C" + location.getLongitude() + ")%22)&format=json&env=store%3A%2F%2Fdatatables" +
                    ".org%2Falltableswithkeys";

            // Started before the coordinates are saved; the task reads Url, not the Lat/Lng
            // preferences, so this order does not affect this fetch.
            new AsyncTaskParseJson().execute();
            PrefUtils.setString("Lat", String.valueOf(location.getLatitude()), HomeActivity.this);
            PrefUtils.setString("Lng", String.valueOf(location.getLongitude()), HomeActivity.this);
            locationManager.removeUpdates(this);

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Turns a forecast date in dd MMM yyyy form with English month names into a weekday name. The
     * output formatter uses the default locale, so the name follows the device language. It
     * returns an empty string when parsing fails.
     */
    String getToday(String date) {
        String dd = "";
        SimpleDateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        try {
            Date date1 = formatter1.parse(date);
            SimpleDateFormat formatter2 = new SimpleDateFormat("EEEE");
            dd = formatter2.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dd;
    }

    /**
     * Maps a bearing in degrees to one of 16 compass points, each 22.5° wide and centred on its
     * direction; adding 11.25 shifts the boundaries so that 348.75 to 11.25 is N. Negatives above
     * −180 first get 360 added, and values above 360 or below −180 return Unknown. Examples: 100 →
     * 111.25 / 22.5 = 4.94 → index 4, E; −90 → 270 → 281.25 / 22.5 = 12.5 → W; 355 → 366.25 % 360
     * = 6.25 → index 0, N.
     */
    private String formatBearing(double bearing) {
        if (bearing < 0 && bearing > -180) {
            bearing += 360;
        }
        if (bearing > 360 || bearing < -180) {
            return "Unknown";
        } else {
            String[] compass = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
            return compass[(int) Math.floor(((bearing + 11.25) % 360) / 22.5)];
        }
    }

    /**
     * To check network availability
     */
    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network that exists but is not connected also gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


}
