/*
 * Shows a JSONArray of objects in a spinner. Each row displays the object's labelKey string in a
 * font loaded from assets and takes one of two gray colors depending on whether its valueKey
 * string is "0". The valueKey string is also stored as the tag of the row's container, so code
 * reading the selected view can recover the value. Positions double as item ids.
 */
package devTools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.paptap.pt151383.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

	private JSONArray items = null;
	private Context context;
	private Typeface typeface;
	private String valueKey;
	private String labelKey;
	
	public JsonSpinnerAdapter(Context context, JSONArray items,String valueKey,String labelKey) {
		this.items = items;
		this.context = context;
		// The font is loaded once per adapter here rather than once per row; a missing asset fails
		// at construction.
		this.typeface=Typeface.createFromAsset(this.context.getAssets(), "fonts/avantgargotitctregular.ttf");
		this.valueKey=valueKey;
		this.labelKey=labelKey;
	}

	public int getCount() {
		return items.length();
	}

	/**
	 * Returns the JSONObject at the position, or null after logging when that element is missing
	 * or is not an object.
	 */
	public Object getItem(int position) {
		JSONObject result = null;
		try {
			result = items.getJSONObject(position);
		} catch (JSONException e) {
			Log.e("error", e.getMessage());
		}
		return result;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only getView is overridden, so BaseAdapter's dropdown rows come from here too; a
		// recycled view is refilled instead of inflated.
		if(convertView==null) {
			convertView = ((LayoutInflater) this.context.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.custom_spinner_item_text,parent, false);
 
		}
		 
		 TextView spinName= (TextView) convertView.findViewById(R.id.text1);
		 spinName.setTypeface(typeface);
		 LinearLayout element=(LinearLayout) convertView.findViewById(R.id.spinnerElement);
		 try {
			// Unescape quotes that arrive escaped in the JSON values
			spinName.setText(items.getJSONObject(position)
					 .getString(labelKey).replaceAll("\\\\'","'").replaceAll("\\\\\"","\""));
			
			if (items.getJSONObject(position)
					 .getString(valueKey).equals("0")) {
				spinName.setTextColor(this.context.getResources().getColor(R.color.subMenuGray));
			}
			else {
				spinName.setTextColor(this.context.getResources().getColor(R.color.paptapGray));
			}
			
			element.setTag(items.getJSONObject(position)
					 .getString(valueKey));
		} catch (JSONException e) {
			Log.e("error", e.getMessage());
		}
		return convertView;
	}
}
