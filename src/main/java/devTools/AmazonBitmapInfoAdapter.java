/*
 * Supplies info-window contents for Amazon map markers: getInfoWindow returns null so the map
 * keeps its default frame and asks getInfoContents, which fills one popup view with the marker's
 * title and snippet and, when a bitmap was given, the same image for every marker.
 */
package devTools;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.model.Marker;
import com.paptap.pt151383.R;

public class AmazonBitmapInfoAdapter implements AmazonMap.InfoWindowAdapter {
	private View popupView = null;
	private LayoutInflater inflater = null;
	
	Bitmap bitmap=null;

	public AmazonBitmapInfoAdapter(LayoutInflater inflater,Bitmap bitmap) {
		this.inflater = inflater;
		this.bitmap=bitmap;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoContents(Marker marker) {
		// Inflated on the first call only; later markers reuse and overwrite this same view.
		if (popupView == null) {
			popupView = (View) inflater.inflate(R.layout.popup, null);
		}
		TextView title = ((TextView) popupView.findViewById(R.id.title));
		title.setText(marker.getTitle());

		TextView snippet = ((TextView) popupView.findViewById(R.id.snippet));
		snippet.setText(marker.getSnippet());

		
		if(bitmap!=null){
			ImageView icon = ((ImageView) popupView.findViewById(R.id.icon));
			icon.setImageBitmap(bitmap);
		}
		return popupView;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}
}
