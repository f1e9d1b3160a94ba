/*
 * Binds appointment rows: the type, a date and start-end range taken from second-based timestamps,
 * and the employee and customer names. The three theme icons are requested only when a view is
 * first inflated, so recycled rows keep theirs. If either timestamp fails to parse as a whole
 * number, the row falls back to the raw start value and an empty time range.
 */
package com.jaltaTix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of Calendar_Fragment: each appointment's type, date and start-end time (tbl_events keeps
 * them in seconds) with the theme's calendar, clock and dots icons that Calendar_Fragment
 * downloads; the details (employee and customer) stay hidden until toggleDetails opens the row.
 */
public class EventSelectorAdapter extends ListBaseAdapter<Map<String, ?>> {


    public EventSelectorAdapter(Activity activity, List<? extends Map<String, ?>> events, int layout) {
        super(activity, events, layout);
    }

    /**
     * Seconds are multiplied by 1000 for the formatter, which uses the device's default zone. For
     * example, 3600 becomes 3600000 ms and prints "01:00" in a UTC zone.
     */
    private static String time(long seconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(seconds * 1000);
    }

    /**
     * Each icon is the SVG at paptapUrl/templates/<theme>/<name>, stored under theme/<theme>, and
     * is passed the text color and a 16 by 16 size.
     */
    private void loadIcon(View row, int viewId, String name) {
        String theme = AppConfig.getThemeName();
        imageLoader.loadSvg(String.format("%s/templates/%s/%s", Utils.getValue("paptapUrl", activity), theme, name),
                name, (ImageView) row.findViewById(viewId), String.format("theme/%s", theme),
                AppConfig.getTextColor(), 16, 16);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The icons are loaded here once per inflated view. A recycled convertView already carries
        // them, so rebinding skips these three requests.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layout, parent, false);
            loadIcon(convertView, R.id.imgCalendar, "calendar.svg");
            loadIcon(convertView, R.id.imgClock, "clock.svg");
            loadIcon(convertView, R.id.imgDots, "dots.svg");
        }
        Map<String, ?> event = rows.get(position);

        ((TextView) convertView.findViewById(R.id.eventType)).setText(text(event, "meet_type_name"));
        TextView date = (TextView) convertView.findViewById(R.id.eventDate);
        TextView hours = (TextView) convertView.findViewById(R.id.eventTime);
        // For example, start 3600 and end 7200 show "01:00 - 02:00" in a UTC zone.
        try {
            long start = Long.parseLong(text(event, "meet_start_timestamp"));
            long end = Long.parseLong(text(event, "meet_end_timestamp"));
            date.setText(Utils.formatDate(start));
            hours.setText(String.format("%s - %s", time(start), time(end)));
        } catch (NumberFormatException e) {
            date.setText(text(event, "meet_start_timestamp"));
            hours.setText("");
        }
        ((TextView) convertView.findViewById(R.id.eventEmployee)).setText(text(event, "meet_emp_name"));
        ((TextView) convertView.findViewById(R.id.eventCustomer)).setText(text(event, "meet_cust_name"));
        return convertView;
    }
}
