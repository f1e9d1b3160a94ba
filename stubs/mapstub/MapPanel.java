/*
 * The shared body of the map stand-ins (com.google.android.gms.maps.GoogleMap and
 * com.amazon.geo.mapsv2.AmazonMap, each with its own model.Marker and model.MarkerOptions). Maps are
 * not rebuilt: there are no tiles, camera or geography. The map is a plain panel put into the
 * ViewGroup it is given; each added marker shows there as a pin with its title, and tapping a pin,
 * or Marker.showInfoWindow(), opens that marker's popup, asked of the InfoWindowAdapter as the real
 * map asks: getInfoWindow first and, when that is null, getInfoContents inside a plain window
 * frame; with no adapter or no view from it, the marker's title and snippet.
 */
package mapstub;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicReference;

/** M, O and A are the map's own Marker, MarkerOptions and InfoWindowAdapter. */
public abstract class MapPanel<M extends MapPanel.Pin, O extends MapPanel.PinOptions<O>, A extends MapPanel.Adapter<M>> {

    /** The base of each map's InfoWindowAdapter. */
    public interface Adapter<M> {
        View getInfoWindow(M marker);

        View getInfoContents(M marker);
    }

    /** The base of each map's Marker: id ("m0", "m1", ... in the order added), title and snippet. */
    public abstract static class Pin {
        private final String id;
        private final String title;
        private final String snippet;
        private final Runnable infoWindowShower;

        protected Pin(String id, PinOptions<?> options, Runnable infoWindowShower) {
            this.id = id;
            this.title = options.getTitle();
            this.snippet = options.getSnippet();
            this.infoWindowShower = infoWindowShower;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSnippet() {
            return snippet;
        }

        public void showInfoWindow() {
            infoWindowShower.run();
        }
    }

    /** The base of each map's MarkerOptions: title and snippet (no geography, so no position). */
    public abstract static class PinOptions<O extends PinOptions<O>> {
        private String title;
        private String snippet;

        @SuppressWarnings("unchecked")
        public O title(String title) {
            this.title = title;
            return (O) this;
        }

        @SuppressWarnings("unchecked")
        public O snippet(String snippet) {
            this.snippet = snippet;
            return (O) this;
        }

        public String getTitle() {
            return title;
        }

        public String getSnippet() {
            return snippet;
        }
    }

    private final FrameLayout panel;
    private final LinearLayout pins;
    private final FrameLayout window;
    private A infoWindowAdapter;
    private int markerCount = 0;

    protected MapPanel(ViewGroup container) {
        panel = new FrameLayout(container.getContext());
        panel.setBackgroundColor(Color.rgb(0xDD, 0xE8, 0xD5));
        pins = new LinearLayout(container.getContext());
        pins.setOrientation(LinearLayout.VERTICAL);
        panel.addView(pins, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        window = new FrameLayout(container.getContext());
        window.setVisibility(View.GONE);
        panel.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // A tap on the bare map closes the popup.
        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.removeAllViews();
                window.setVisibility(View.GONE);
            }
        });
        container.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Makes the map's own Marker. */
    protected abstract M newMarker(String id, O options, Runnable infoWindowShower);

    public void setInfoWindowAdapter(A adapter) {
        infoWindowAdapter = adapter;
    }

    public M addMarker(O options) {
        final AtomicReference<M> added = new AtomicReference<M>();
        final M marker = newMarker("m" + markerCount++, options, new Runnable() {
            @Override
            public void run() {
                showInfoWindow(added.get());
            }
        });
        added.set(marker);
        TextView pin = new TextView(panel.getContext());
        pin.setText("\u25CF " + (options.getTitle() == null ? "" : options.getTitle()));
        pin.setTextColor(Color.rgb(0xC6, 0x28, 0x28));
        pin.setTextSize(16);
        pin.setPadding(16, 16, 16, 16);
        pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        pins.addView(pin);
        return marker;
    }

    private void showInfoWindow(M marker) {
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                TextView text = new TextView(panel.getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle()
                        : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(panel.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 12, 12, 12);
            detach(contents);
            frame.addView(contents);
            view = frame;
        }
        detach(view);
        window.removeAllViews();
        window.addView(view);
        window.setVisibility(View.VISIBLE);
    }

    /** Adapters hand back one view again and again: it leaves its last frame first. */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
