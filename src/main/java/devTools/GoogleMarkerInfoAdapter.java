/*
 * Builds Google map info-window contents for markers tied to business rows. The marker id is
 * looked up in markerIndex to get a bizList position, and that row's biz_icon value is turned into
 * an icon URL. ImageLoader then loads it into the reused popup's icon view at 50 by 50 under a
 * bizImages subfolder. Title and snippet come from the marker itself, not from the row.
 */
package devTools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.paptap.pt151383.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GoogleMarkerInfoAdapter implements GoogleMap.InfoWindowAdapter{
	private View popupView = null;
    private LayoutInflater inflater = null;
    private ArrayList<HashMap<String,String>> bizList;
    private HashMap<String,String> markerIndex;
    private ImageLoader imageLoader; 
    private Activity activity;
    
    /**
     * Each adapter gets its own ImageLoader bound to the activity, and the two collections are
     * kept by reference, not copied.
     */
    public GoogleMarkerInfoAdapter(LayoutInflater inflater, ArrayList<HashMap<String,String>> bizList,HashMap<String,String> markerIndex,Activity activity) {
        this.inflater = inflater;
        this.bizList=bizList;
        this.markerIndex = markerIndex;
        imageLoader=new ImageLoader(activity);
        this.activity=activity;
    }

    
    /**
     * Returns null for every marker; the popup content is built in getInfoContents().
     */
    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        return null;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {

        if (popupView == null) {
            popupView = (View) inflater.inflate(R.layout.popup, null);
        }

        TextView title = ((TextView) popupView.findViewById(R.id.title));
        title.setText(marker.getTitle());
        
        TextView snippet = ((TextView) popupView.findViewById(R.id.snippet));
        snippet.setText(marker.getSnippet());

        ImageView icon =((ImageView) popupView.findViewById(R.id.icon));
        
        // markerIndex maps marker.getId() to a bizList position stored as a decimal string; a missing
        // key or non-numeric value throws here, outside the try.
        int selectedItem=Integer.parseInt(markerIndex.get(marker.getId()));
        // The tag is set to the same URL that is rebuilt and loaded inside the try, so the view
        // carries the URL it is loading.
        icon.setTag(Utils.getImageUrl(String.format("%s/icon/%s",Utils.getValue("paptapUrl", activity),bizList.get(selectedItem).get("biz_icon")),bizList.get(selectedItem).get("biz_icon")));

        try{
        	imageLoader.loadImage(Utils.getImageUrl(String.format("%s/icon/%s",Utils.getValue("paptapUrl", activity),bizList.get(selectedItem).get("biz_icon")),bizList.get(selectedItem).get("biz_icon")),activity,icon, String.format("bizImages/%s", com.core.AppSession.AppConfig.getImageFolder()),50,50,true);
        }
        catch(Exception e){
        	// Only non-null messages are logged; an exception without one is dropped, and the
        	// popup is still returned with its text set.
        	if(e.getMessage()!=null){
        		Log.e("error", e.getMessage());
        	}
        }
        return popupView;
    }
}
