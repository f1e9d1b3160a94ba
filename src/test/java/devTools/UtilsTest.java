package devTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.paptap.pt151383.R;

import user.CurrentUser;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(zone);
        CurrentUser.dateOrder = "1";
    }

    @Test
    public void storedValueBeatsResourceWhichBeatsEmpty() {
        assertEquals(ctx.getString(R.string.menu_label_15), Utils.getValue("menu_label_15", ctx));
        assertEquals("", Utils.getValue("no_such_key", ctx));

        Utils.setValue("menu_label_15", "stored text", ctx);
        assertEquals("stored text", Utils.getValue("menu_label_15", ctx));
        // getPreference hands back the stored value, else the default it was given.
        assertEquals("stored text", Utils.getPreference("menu_label_15", 0, ctx));
        assertEquals(0, Utils.getPreference("user_id", 0, ctx));
    }

    @Test
    public void formatDateFollowsTheUsersDateOrder() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long seconds = 1709337600L; // 2 March 2024, 00:00 UTC

        CurrentUser.dateOrder = "1";
        assertEquals("03/02/2024", Utils.formatDate(seconds));
        CurrentUser.dateOrder = "2";
        assertEquals("02/03/2024", Utils.formatDate(seconds));
    }

    @Test
    public void toastsShowTheTextAndTellErrorFromOk() {
        Utils.showToast(ctx, null, "Wrong code", "error");
        View error = ShadowToast.getLatestToast().getView();
        assertEquals("Wrong code", ((TextView) error.findViewById(R.id.custom_toast_text)).getText().toString());

        Utils.showCustomToast(ctx, null, "Code saved", "ok", 0, true);
        View ok = ShadowToast.getLatestToast().getView();
        assertEquals("Code saved", ((TextView) ok.findViewById(R.id.custom_toast_text)).getText().toString());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNotEquals(((ColorDrawable) error.getBackground()).getColor(), ((ColorDrawable) ok.getBackground()).getColor());
    }
}
