/*
 * Shows current weather and a multi-day forecast for the device's location, or for coordinates
 * passed in the launching intent. onCreate wires views and ads, then either redraws cached values
 * through Refresh or sets the Url field and starts AsyncTaskParseJson. That task fetches the JSON,
 * stores each value through PrefUtils and posts Refresh back to the UI thread. getCurrentLoc runs
 * the location permission flow and registers LocListener, whose first fix saves the coordinates
 * and starts the same fetch. Refresh reads only from preferences, so the fetch must store every
 * key before Refresh runs.
 */
package com.ixtelix.finlandweather;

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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ixtelix.finlandweather.Adapters.WeatherAdapter;
import com.ixtelix.finlandweather.Utils.Extensions;
import com.ixtelix.finlandweather.Utils.JsonParser;
import com.ixtelix.finlandweather.Utils.PrefUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity {

    /**
     * One interstitial is shared by the Search button, the permission flow and both dialog cancel
     * buttons; getCurrentLoc swaps its listener.
     */
    InterstitialAd mInterstitialAd;
    TextView CityName, Degree, Day, Weather, Sunset, Sunrise, Humidity, Wind, Pressure;
    ImageView WeatherImg;
    ImageButton Search, Mail, Rate;
    ListView LV;

    LocationManager locationManager;
    /**
     * URL for the next fetch. It is written on the UI thread just before each AsyncTaskParseJson
     * starts and is read by that task on a background thread.
     */
    String Url = "";

    boolean more = false;

    /**
     * Counter for Search clicks that cycles from 0 to 3; the Search listener uses it to decide
     * when to show the interstitial.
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
        // The banner is made visible only once an ad has loaded.
        mAdView.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });

        // Interstitial
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
        // isLoaded stays false and show displays nothing until a load completes, so loading starts
        // here for the later checks.
        mInterstitialAd.loadAd(adRequestInterstitial);

        WeatherImg.setColorFilter(getResources().getColor(R.color.colorUpper));
        Search.setColorFilter(getResources().getColor(R.color.colorUpper));
        Mail.setColorFilter(getResources().getColor(R.color.colorUpper));
        Rate.setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img1)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img2)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img3)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img4)).setColorFilter(getResources().getColor(R.color.colorUpper));
        ((ImageView) findViewById(R.id.img5)).setColorFilter(getResources().getColor(R.color.colorUpper));

        // Both fonts come from the assets folder; Day uses the bold one and the other three main
        // texts use the regular one.
        Typeface tf = Typeface.createFromAsset(getAssets(), "font.ttf");
        Typeface tfb = Typeface.createFromAsset(getAssets(), "font-Bold.ttf");

        CityName.setTypeface(tf);
        Degree.setTypeface(tf);
        Day.setTypeface(tfb);
        Weather.setTypeface(tf);

        ClickListeners();

        Bundle bundle;
        Location loc = new Location("");
        bundle = getIntent().getExtras();
        if (bundle == null) {
            // A stored condition code means an earlier fetch succeeded, so the cached values
            // appear at once and a new fetch below may replace them.
            if (PrefUtils.isExists("Code", this)) {
                Refresh();
            } else {
                if (isNetworkAvailable()) {
                    Weather.setText("");
                    WeatherImg.setImageResource(R.drawable.loading);
                    Day.setText(getString(R.string.Loading));
                    CityName.setText("");
                    Degree.setText("");
                    Rate.setEnabled(false);
                }
            }
            // With no saved coordinates the device must be located first. With saved ones the
            // fetch starts directly, and no location request or permission prompt happens.
            if (isNetworkAvailable() && !PrefUtils.isExists("Lat", HomeActivity.this)) {
                getCurrentLoc();
            } else if (isNetworkAvailable() && PrefUtils.isExists("Lat", HomeActivity.this)) {
                Url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(" +
                        PrefUtils.getString("Lat", HomeActivity.this) + "%2C" + PrefUtils.getString("Lng", HomeActivity.this)
                        + ")%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";
                new AsyncTaskParseJson().execute();
            } else if (!PrefUtils.isExists("Code", this)) {
                Weather.setText("");
                WeatherImg.setImageResource(R.drawable.error);
                Day.setText(getString(R.string.NoInter));
                CityName.setText("");
                Degree.setText("");
                Rate.setEnabled(false);
            }
        } else {
            // Bundle.getDouble returns 0.0 for a missing key, so absent extras become the
            // coordinates 0,0.
            loc.setLongitude(bundle.getDouble("lng"));
            loc.setLatitude(bundle.getDouble("lat"));

            // Unlike a fix from LocListener, these intent coordinates are not saved to
            // preferences.
            Url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(" +
                    loc.getLatitude() + "%2C" + loc.getLongitude() + ")%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";

            new AsyncTaskParseJson().execute();
        }
    }

    void ClickListeners() {
        Search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If an ad is always ready, the clicks go ad 0 shown then 1, 1 skipped then 2, 2
                // shown then 3, 3 skipped then 0, so every other click shows it. If no ad is
                // ready, the counter still advances.
                if (mInterstitialAd.isLoaded() && ((ad==0) || (ad==2))) {
                    ad++;
                    mInterstitialAd.show();
                } else
                    if (ad==3) ad=0; else ad++;

                // Locating runs on every click, whether or not the ad was shown.
                getCurrentLoc();
            }
        });
        Mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:developer@mail.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Contact Alex Doe");
                intent.putExtra(Intent.EXTRA_TEXT,"Contact Alex Doe IOS and Android Developer \n About: Austria Weather");
                startActivity(Intent.createChooser(intent, "Contact Alex Doe"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

        });
        Rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market scheme opens the store app. If nothing handles it, the catch falls
                // back to the store's web page.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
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

    void Refresh() {
        // Rate is disabled while loading or on error and is re-enabled here once data is shown.
        Rate.setEnabled(true);
        CityName.setText(PrefUtils.getString("CityName", HomeActivity.this));
        Degree.setText(PrefUtils.getInt("Temp", HomeActivity.this) + " °C");
        // Code must be a numeric string that is a valid index into the Weather string array, or
        // parseInt or the array access throws.
        Weather.setText(Extensions.UpperCase(getResources().getStringArray(R.array.Weather)
                [Integer.parseInt(PrefUtils.getString("Code", HomeActivity.this))]));
        // getIcon gives a drawable name, and getIdentifier turns it into a resource id at run
        // time.
        WeatherImg.setImageResource(getResources()
                .getIdentifier(getIcon(PrefUtils.getString("Code", HomeActivity.this))
                        , "drawable", getPackageName()));
        Sunrise.setText("Sunrise: " + PrefUtils.getString("Sunrise", HomeActivity.this));
        Sunset.setText("Sunset: " + PrefUtils.getString("Sunset", HomeActivity.this));
        Humidity.setText("Humidity: " + PrefUtils.getString("Humidity", HomeActivity.this));
        Wind.setText("Wind: " + PrefUtils.getString("Wind", HomeActivity.this));
        Pressure.setText("Pressure: " + PrefUtils.getString("Pressure", HomeActivity.this));

        JSONArray jsonA;
        try {
            // Forecast holds the raw forecast array as the fetch stored it. Entry 0 is today and
            // only supplies the day name; entries from 1 onward fill the list.
            jsonA = new JSONArray(PrefUtils.getString("Forecast", HomeActivity.this));
            Day.setText(getToday((jsonA.getJSONObject(0).getString("date"))));
            ArrayList<ArrayList<String>> list = new ArrayList<>();
            for (int i = 1; i < jsonA.length(); i++) {
                ArrayList<String> item = new ArrayList<>();
                // Converts Fahrenheit to Celsius, truncated toward zero by the int cast. For
                // example, 50 gives 18 / 1.8 = 10, and 31 gives -0.55, which becomes 0.
                item.add(String.valueOf((int) ((Integer.parseInt(jsonA.getJSONObject(i).getString("low")) - 32) / 1.8)));
                item.add(String.valueOf((int) ((Integer.parseInt(jsonA.getJSONObject(i).getString("high")) - 32) / 1.8)));
                item.add(getToday((jsonA.getJSONObject(i).getString("date"))));
                item.add(jsonA.getJSONObject(i).getString("code"));
                // Each row list holds, in order, low °C, high °C, weekday, code and icon name, and
                // WeatherAdapter receives the rows in that order.
                item.add(getIcon(jsonA.getJSONObject(i).getString("code")));
                list.add(item);
            }
            LV.setAdapter(new WeatherAdapter(HomeActivity.this, R.layout.weather_listview, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a numeric condition code string to a drawable name by testing the groups in order. The
     * first group containing the code wins, and a code in no group, such as 3, returns
     * w_thunderstorm.
     */
    String getIcon(String code) {
        if (code.equals("31") || code.equals("32") || code.equals("33") || code.equals("34") || code.equals("36") || code.equals("25"))
            return "w_clear";
        else if (code.equals("26") || code.equals("28") || code.equals("27")) {
            return "w_cloud";
        } else if (code.equals("29") || code.equals("30") || code.equals("33") || code.equals("34") || code.equals("44")) {
            return "w_fewcloud";
        } else if (code.equals("19") || code.equals("20") || code.equals("21") || code.equals("22") || code.equals("23") || code.equals("24")) {
            return "w_mist";
        } else if (code.equals("5") || code.equals("6") || code.equals("8") || code.equals("9") || code.equals("10") || code.equals("35")) {
            return "w_rain";
        } else if (code.equals("14") || code.equals("40") || code.equals("42") || code.equals("46") || code.equals("11") || code.equals("12")) {
            return "w_shower";
        } else if (code.equals("13") || code.equals("15") || code.equals("16") || code.equals("17") || code.equals("18") || code.equals("41") || code.equals("43")) {
            return "w_snow";
        } else
            return "w_thunderstorm";
    }

    /**
     * When neither fine nor coarse location permission is granted, this asks for both and returns;
     * onRequestPermissionsResult calls back in after a grant. With permission it shows a toast,
     * registers updates and warns when a provider is off.
     */
    public void getCurrentLoc() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // When an interstitial is ready, the permission prompt waits until the ad is closed,
            // so the ad and the prompt do not overlap.
            if (mInterstitialAd.isLoaded()){
                // Ask for the permission once the interstitial is closed
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // An interstitial is shown only once, so a new one is requested after each
                        // close.
                        AdRequest adRequestInterstitial = new AdRequest.Builder().build();
                        mInterstitialAd.loadAd(adRequestInterstitial);

                        ActivityCompat.requestPermissions( HomeActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                1 );


                        // Replaces this one-shot listener, so later closes only reload the ad and
                        // do not prompt again.
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                AdRequest adRequestInterstitial = new AdRequest.Builder().build();
                                mInterstitialAd.loadAd(adRequestInterstitial);
                            }
                        });
                    }
                });
                mInterstitialAd.show();
            } else {
                ActivityCompat.requestPermissions( HomeActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
            // Without permission, the requestLocationUpdates calls below are never reached.
            return;
        }

        Toast.makeText(HomeActivity.this, R.string.Locating, Toast.LENGTH_LONG).show();
        // GPS and network updates are each registered when that provider is present and enabled.
        // The 1000 ms and 1 m arguments are the minimum time and distance between updates.
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // Each provider gets its own LocListener instance, so a fix can arrive from either
                // provider.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, new LocListener());
            }
        }
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, new LocListener());
            }
        }

        if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) == null) {
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }


        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The dialog appears when either provider is off, even if the other one can still deliver
        // a fix.
        if (!isGPSEnabled || !isNetworkEnabled) {
            // at least one location provider is disabled
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.GPSAlertDialogTitle);
            dialog.setMessage(R.string.GPSAlertDialogMessage);
            dialog.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.cancel();
                    // Cancelling the dialog shows the interstitial if one is ready.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            });
            dialog.show();
        }
    }

     @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        // 1 is the request code passed by every requestPermissions call in this class.
        switch (requestCode) {
            // One result is expected per requested permission, in request order: fine first, then
            // coarse.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 1
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // Fine or coarse location is granted; either one is enough.
                    if (ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION )
                            != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION )
                            != PackageManager.PERMISSION_GRANTED) {

                        return;
                    }
                    // Restarts the locate flow now that permission is held.
                    getCurrentLoc();
                } else if (permissions.length > 0 && !shouldShowRequestPermissionRationale(permissions[0])) {
                    // The app details settings page is the only place left to grant the
                    // permission, so it opens right after the toast.
                    Toast.makeText(HomeActivity.this, R.string.allowAccessSettings, Toast.LENGTH_LONG).show();
                    //The Never ask again is selected (or device policy prohibits the app from having that permission).
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    // Denied but the system still allows asking, so explain and offer a retry.
                    showRationale();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Retry re-requests with code 1, so the result comes back through onRequestPermissionsResult
     * again. Cancel shows the interstitial if one is ready, then a toast.
     */
    private void showRationale() {
        new AlertDialog.Builder(HomeActivity.this)
                .setTitle(R.string.permission_denied_title)
                .setMessage(R.string.permission_denied_location)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions( HomeActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                1 );
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                        Toast.makeText(HomeActivity.this, R.string.QiblaAllow, Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Runs the network fetch off the UI thread. Its parameters and result are unused; the data
     * moves through Url, preferences and Refresh.
     */
    private class AsyncTaskParseJson extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            JSONObject json;
            JsonParser jParser;
            JSONObject channel;

            String city, Code, Forecast, sunr, suns, hum, wind, press;
            int temp, tempLow, tempHigh;

            try {
                jParser = new JsonParser();
                json = jParser.getJSONFromUrl(Url);
                // The response is read as query.results.channel, and any missing key throws
                // JSONException.
                channel = json.getJSONObject("query").getJSONObject("results").getJSONObject("channel");
                city = channel.getJSONObject("location").getString("city");
                // Temperatures arrive in Fahrenheit and are converted as in Refresh; for example,
                // 77 gives 45 / 1.8 = 25.
                temp = (int) ((Integer.parseInt(channel.getJSONObject("item").getJSONObject("condition").getString("temp")) - 32) / 1.8);
                tempLow = (int) ((Integer.parseInt(channel.getJSONObject("item").getJSONArray("forecast").getJSONObject(0).getString("low")) - 32) / 1.8);
                tempHigh = (int) ((Integer.parseInt(channel.getJSONObject("item").getJSONArray("forecast").getJSONObject(0).getString("high")) - 32) / 1.8);
                Code = channel.getJSONObject("item").getJSONObject("condition").getString("code");
                // The whole forecast array is stored as a JSON string for Refresh to parse later.
                Forecast = channel.getJSONObject("item").getJSONArray("forecast").toString();
                sunr = channel.getJSONObject("astronomy").getString("sunrise");
                suns = channel.getJSONObject("astronomy").getString("sunset");
                hum = channel.getJSONObject("atmosphere").getString("humidity");
                // For example, direction 100 and speed 7 give "E 7 " followed by the speed unit
                // taken from units.
                wind = formatBearing(Double.parseDouble(channel.getJSONObject("wind").getString("direction"))) + " "
                        + channel.getJSONObject("wind").getString("speed") + " "
                        + channel.getJSONObject("units").getString("speed");
                press = channel.getJSONObject("atmosphere").getString("pressure") + " "
                        + channel.getJSONObject("units").getString("pressure");

                // Every value is read before any is written, so a JSONException leaves the earlier
                // cache intact.
                PrefUtils.setString("CityName", city, HomeActivity.this);
                PrefUtils.setInt("Temp", temp, HomeActivity.this);
                PrefUtils.setInt("TempLow", tempLow, HomeActivity.this);
                PrefUtils.setInt("TempHigh", tempHigh, HomeActivity.this);
                PrefUtils.setString("Code", Code, HomeActivity.this);
                PrefUtils.setString("Forecast", Forecast, HomeActivity.this);
                PrefUtils.setString("Sunrise", sunr, HomeActivity.this);
                PrefUtils.setString("Sunset", suns, HomeActivity.this);
                PrefUtils.setString("Humidity", hum, HomeActivity.this);
                PrefUtils.setString("Wind", wind, HomeActivity.this);
                PrefUtils.setString("Pressure", press, HomeActivity.this);

                // Views may be changed only on the UI thread, so Refresh is posted there.
                runOnUiThread(new Runnable() {
                    @Override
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
     * Turns a date in dd MMM yyyy form with English month names into the full weekday name. The
     * output format uses the default locale, and a parse failure returns an empty string.
     */
    String getToday(String date) {
        SimpleDateFormat inFormat = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        Date day;
        try {
            day = inFormat.parse(date);
            inFormat = new SimpleDateFormat("EEEE");
            date = inFormat.format(day);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return date;
    }

    /**
     * Converts degrees into one of 16 compass sectors of 22.5 degrees; adding 11.25 centres each
     * sector on its point. For example, 350 gives 361.25 % 360 = 1.25, index 0, N. 100 gives
     * 111.25 / 22.5 = 4.94, index 4, E. -90 becomes 270, then 281.25 / 22.5 = 12.5, index 12, W.
     * Values above 360 or below -180 give Unknown.
     */
    private String formatBearing(double bearing) {
        if (bearing < 0 && bearing > -180)
            bearing = 360 + bearing;
        if (bearing > 360 || bearing < -180)
            return "Unknown";
        String[] kompass = new String[]{"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N"};
        return kompass[(int) Math.floor(((bearing + 11.25) % 360) / 22.5)];
    }

    /**
     * Receives location fixes. A fix starts a fetch and saves the coordinates, then this instance
     * stops listening.
     */
    private class LocListener implements LocationListener {
        public void onLocationChanged(Location location) {
            Url = "https://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid%20in%20(select%20woeid%20from%20geo.places%20where%20text%3D%22(" +
                    location.getLatitude() + "%2C" + location.getLongitude() + ")%22)&format=json&env=store%3A%2F%2Fdatatables.org%2Falltableswithkeys";

            new AsyncTaskParseJson().execute();
            // Saved coordinates let later launches fetch directly instead of locating first.
            PrefUtils.setString("Lat", String.valueOf(location.getLatitude()), HomeActivity.this);
            PrefUtils.setString("Lng", String.valueOf(location.getLongitude()), HomeActivity.this);

            // Stops updates only to this instance; the other provider's instance, if one was
            // registered, stays active.
            locationManager.removeUpdates(this);
        }

        /**
         * Provider and status changes are ignored.
         */
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * True only when an active network exists and reports connected. No request is made to test
     * whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
