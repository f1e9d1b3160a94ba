/*
 * Supplies info-window contents for Google map markers: since getInfoWindow returns null, the map
 * draws its default frame around what getInfoContents returns, a single reused popup holding the
 * marker's title and snippet plus one fixed bitmap shared by all markers.
 */
package devTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.paptap.pt151383.R;

public class GoogleBitmapInfoAdapter implements GoogleMap.InfoWindowAdapter {
	private View popupView = null;
	private LayoutInflater inflater = null;
	private Bitmap bitmap;

	public GoogleBitmapInfoAdapter(LayoutInflater inflater, Bitmap bitmap) {
		this.inflater = inflater;
		this.bitmap = bitmap;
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

		// With a null bitmap the icon view is left untouched and shows whatever the layout or an
		// earlier call set.
		if (bitmap != null) {
			ImageView icon = ((ImageView) popupView.findViewById(R.id.icon));

			icon.setImageBitmap(bitmap);
		}
		return popupView;
	}
}
