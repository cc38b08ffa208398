/*
 * Fills one list-row view per forecast entry. getView inflates the layout given to the constructor
 * only when no reusable view is passed in. It then writes the day, a tinted icon, the condition
 * label and the low and high temperatures.
 */
package com.ixtelix.turkeyweather.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtelix.turkeyweather.R;
import com.ixtelix.turkeyweather.Utils.Extensions;

import java.util.ArrayList;

/**
 * One forecast row for each entry. Each entry holds, in order: low, high, weekday, condition code
 * and icon name, as Refresh builds it.
 */
public class WeatherAdapter extends ArrayAdapter<ArrayList<String>> {

    private final int layout;

    public WeatherAdapter(Context context, int layout, ArrayList<ArrayList<String>> rows) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without adding it to the parent, which the adapter view does itself.
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        ArrayList<String> item = getItem(position);
        Context context = getContext();

        ((TextView) convertView.findViewById(R.id.DayList)).setText(item.get(2));
        ImageView img = convertView.findViewById(R.id.WeatherImgList);
        // getIdentifier returns 0 when no drawable has that name, so each icon name must equal a
        // drawable's file name.
        img.setImageResource(context.getResources().getIdentifier(item.get(4), "drawable", context.getPackageName()));
        // In the next statement the condition code is parsed as an index into the Weather string
        // array, so a non-numeric code or one past the array's end throws instead of showing a
        // label.
        img.setColorFilter(context.getResources().getColor(R.color.colorUpper));
        ((TextView) convertView.findViewById(R.id.WeatherList)).setText(Extensions.UpperCase(context.getResources()
                .getStringArray(R.array.Weather)[Integer.parseInt(item.get(3))]));
        ((TextView) convertView.findViewById(R.id.DegreeList)).setText(item.get(0) + " / " + item.get(1) + " °C");
        return convertView;
    }
}
