package com.jaltaTix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import devTools.CoverFlow;

import stubserver.StubServer;

/** Starts the app as its launcher does and drives the module screens of MenuScreensTest and ContentScreensTest. */
final class MenuTestSupport {
    private MenuTestSupport() {
    }

    /** Runs the main looper until done holds, while background threads (sync, loaders, images) finish. */
    static void await(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** MainActivity's start of the host layout; menuView, when given, replaces the menu view type it hands on. */
    static BaseActivity start(String menuView) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (menuView != null) next.putExtra("ms_view_type", menuView);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        final BaseActivity host = (BaseActivity) Robolectric.buildActivity(type, next).setup().get();
        await(() -> current(host) != null && !loading(host));
        if (current(host) instanceof Menu_Fragment) await(() -> flow(host).getAdapter() != null);
        return host;
    }

    /** start(null) against the stub server's first data. */
    static BaseActivity startAfresh() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
        return start(null);
    }

    static Fragment current(BaseActivity host) {
        return host.getFragmentManager().findFragmentById(R.id.mainLayout);
    }

    static boolean loading(BaseActivity host) {
        return host.progressDialog != null && host.progressDialog.isShowing();
    }

    /** Waits for a screen of that type to finish loading, and returns it. */
    static <T extends Fragment> T shown(BaseActivity host, Class<T> type) {
        await(() -> type.isInstance(current(host)) && !loading(host));
        return type.cast(current(host));
    }

    static CoverFlow flow(BaseActivity host) {
        return (CoverFlow) host.findViewById(R.id.coverflow);
    }

    /** Taps row position of a list, grid or cover flow as a finger would, and waits for the screen it opens. */
    static void tap(BaseActivity host, AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        await(() -> !loading(host));
    }

    /** The menu position of the first module with that view type. */
    static int modulePosition(String viewType) throws Exception {
        for (int p = 0; p < AppConfig.getModules().size(); p++) {
            if (((JSONObject) AppConfig.getModules().get(String.valueOf(p))).getString("ms_view_type").equals(viewType)) return p;
        }
        throw new AssertionError("no module " + viewType);
    }

    /** Opens the module of that view type from the cover flow menu. */
    static Fragment openModule(final BaseActivity host, String viewType) throws Exception {
        await(() -> flow(host) != null && flow(host).getAdapter() != null && !loading(host));
        tap(host, flow(host), modulePosition(viewType));
        return current(host);
    }
}
