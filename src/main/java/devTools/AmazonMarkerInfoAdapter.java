/*
 * Fills Amazon map info windows for markers that stand for business rows. markerIndex turns a
 * marker id into a bizList position, that row's biz_icon value becomes an icon URL, and
 * ImageLoader fetches it into the popup's icon view. The popup is inflated once and reused, and
 * both collections are kept as passed, so they must stay in step with the markers on the map.
 */
package devTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.Marker;
import com.paptap.pt151383.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AmazonMarkerInfoAdapter implements AmazonMap.InfoWindowAdapter {
	private View popupView = null;
	private LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> bizList;
	private HashMap<String, String> markerIndex;
	private ImageLoader imageLoader;
	private Activity activity;

	public AmazonMarkerInfoAdapter(LayoutInflater inflater,
			ArrayList<HashMap<String, String>> bizList,
			HashMap<String, String> markerIndex, Activity activity) {
		this.inflater = inflater;
		this.bizList = bizList;
		this.markerIndex = markerIndex;
		imageLoader = new ImageLoader(activity);
		this.activity = activity;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoContents(Marker marker) {

		if (popupView == null) {
			popupView = (View) inflater.inflate(R.layout.popup, null);
		}

		TextView title = ((TextView) popupView.findViewById(R.id.title));
		title.setText(marker.getTitle());

		TextView snippet = ((TextView) popupView.findViewById(R.id.snippet));
		snippet.setText(marker.getSnippet());

		ImageView icon = ((ImageView) popupView.findViewById(R.id.icon));
		// A missing id or a non-numeric position throws here, before the try below.
		int position = Integer.parseInt(markerIndex.get(marker.getId()));

		String iconUrl = Utils.getImageUrl(String.format("%s/icon/%s",
				Utils.getValue("paptapUrl", activity), bizList.get(position).get(
						"biz_icon")), bizList.get(position).get("biz_icon"));

		icon.setTag(iconUrl);

		try {
			imageLoader.loadImage(iconUrl, activity, icon, String.format(
					"bizImages/%s", com.core.AppSession.AppConfig.getImageFolder()), 50, 50, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return popupView;
	}
}
