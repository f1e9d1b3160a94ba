package cart.order.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One order line as name/value pairs. It is a JSONObject, so a JSONArray that holds it writes it
 * out as a JSON object.
 */
public class ItemMap extends JSONObject {

    public ItemMap put(String name, String value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // only a null name is refused
            e.printStackTrace();
        }
        return this;
    }
}
