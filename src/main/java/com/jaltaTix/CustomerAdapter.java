package com.jaltaTix;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import devTools.Utils;

import java.util.List;
import java.util.Map;

/**
 * Rows of Customers_Fragment: each customer's picture and name, with the theme's info icon in
 * "customers" mode (the row opens the customer's card) and without it in "chat" mode (the row
 * opens the chat). Pictures and icons are not loaded while isScrolling is set; the fragment
 * redraws the rows once the list comes to rest.
 */
public class CustomerAdapter extends ListBaseAdapter<Map<String, ?>> {

    public boolean isScrolling = false;

    private final String mode;

    public CustomerAdapter(Activity activity, List<? extends Map<String, ?>> customers, int layout, String mode) {
        super(activity, customers, layout);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = row(convertView, parent);
        Map<String, ?> customer = rows.get(position);

        TextView name = (TextView) convertView.findViewById(R.id.custName);
        name.setText(String.format("%s %s", text(customer, "cust_first_name"), text(customer, "cust_last_name")).trim());

        ImageView picture = (ImageView) convertView.findViewById(R.id.custImage);
        picture.setImageResource(R.drawable.nopicture);
        if (isScrolling) {
            return convertView;
        }

        String fileName = text(customer, "cust_pic");
        if (!Utils.isEmpty(fileName)) {
            String imageURL = Utils.getImageUrl(String.format("%s/cust_pic/%s/%s",
                    Utils.getValue("paptapUrl", activity), AppConfig.getBizId(), fileName), fileName);
            imageLoader.loadImage(imageURL, activity, picture,
                    String.format("customers/%s", AppConfig.getBizId()), 100, 100, R.drawable.nopicture);
        }
        if (mode.equals("customers")) {
            // info.svg is the icon Customers_Fragment downloads into the theme's folder
            String theme = AppConfig.getThemeName();
            imageLoader.loadSvg(String.format("%s/templates/%s/info.svg", Utils.getValue("paptapUrl", activity), theme),
                    "info.svg", (ImageView) convertView.findViewById(R.id.imgInfo),
                    String.format("theme/%s", theme), AppConfig.getTextColor(), 25, 25);
        }
        return convertView;
    }
}
