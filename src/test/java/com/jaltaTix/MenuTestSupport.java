package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.core.AppSession;
import com.core.AppSession.AppConfig;
import com.paptap.pt151383.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import devTools.CoverFlow;

import stubserver.StubServer;
import user.CurrentUser;

/** Starts the app as its launcher does, waits for its threads, and finds and taps what a user would; shared by the screen tests. */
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

    /**
     * Waits until the app's worker threads (Thread-N) that an earlier test left running have ended:
     * a chat poll still on its way would write into this test's database.
     */
    static void settle() {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+")));
    }

    /** Runs the main looper as if millis went by (the poll timers and animations run). */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Launches MainActivity with the launch intent's extras and follows it, through every relaunch,
     * to the host layout that stays, at its first screen; a host that closes at once is returned finishing.
     */
    static BaseActivity start(Intent launch) throws Exception {
        settle();
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        BaseActivity host = null;
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            final BaseActivity layout = (BaseActivity) Robolectric.buildActivity(type, next).setup().get();
            await(() -> layout.isFinishing() || current(layout) != null && !loading(layout));
            host = layout;
            next = layout.isFinishing() ? shadowOf(layout).getNextStartedActivity() : null;
        }
        final BaseActivity shown = host;
        if (current(shown) instanceof Menu_Fragment) await(() -> flow(shown).getAdapter() != null);
        return host;
    }

    static BaseActivity start() throws Exception {
        return start(new Intent());
    }

    /** start() against the stub server's first data. */
    static BaseActivity startAfresh() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
        return start();
    }

    /** The next activity the screen started, once it has started one (screens start some from their threads). */
    static Intent started(Activity activity) {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The view under root that shows text (a label, or a picture's description), as a user finds it. */
    static View labelled(View root, String text) {
        if (text.equals(String.valueOf(root.getContentDescription()))
                || root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = labelled(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
        press(list, position);
        await(() -> !loading(host));
    }

    /** Taps row position as tap does, without waiting for what it opens. */
    static void press(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
    }

    /**
     * Opens a screen (open taps it) while its first call to the server (apiCall) is still on its way,
     * leaves it, then lets the call answer or fail: the screen left behind changes nothing. Answers that screen.
     */
    static Fragment leaveWhileLoading(BaseActivity host, String apiCall, boolean fail, Runnable open) {
        Fragment before = current(host);
        StubServer.hold(apiCall);
        open.run();
        await(() -> StubServer.held() > 0);
        Fragment left = current(host);
        host.goBack(true);
        await(() -> current(host) == before && !loading(host));
        StubServer.release(fail);
        settle();
        await(() -> true);
        assertFalse(host.isFinishing());
        assertSame(before, current(host));
        return left;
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

    /** The position of that customer's row in a list of customers. */
    static int position(List<? extends Map<String, ?>> customers, String custId) {
        int p = 0;
        while (!custId.equals(customers.get(p).get("cust_id"))) p++;
        return p;
    }

    /** The tab bar's action with that label. */
    static View action(BaseActivity host, String label) {
        ViewGroup actions = (ViewGroup) host.findViewById(R.id.actionsContainer);
        for (int i = 0; i < actions.getChildCount(); i++) {
            View item = actions.getChildAt(i);
            if (((TextView) item.findViewById(R.id.actionText)).getText().toString().equals(label)) return item;
        }
        throw new AssertionError("no action " + label);
    }

    /** The ActionPopUp of that layout that the host started last, built from the very Intent it started. */
    static ActionPopUp popup(BaseActivity host, String layout) {
        Intent intent = started(host);
        assertEquals(ActionPopUp.class.getName(), intent.getComponent().getClassName());
        assertEquals(layout, intent.getStringExtra("Layout"));
        shownPopup = Robolectric.buildActivity(ActionPopUp.class, intent).setup();
        return shownPopup.get();
    }

    private static ActivityController<ActionPopUp> shownPopup;

    /** Waits for the popup the host started for a result to close; as Android does, ends it and hands the host its result. */
    static int answer(BaseActivity host, ActionPopUp popUp) {
        await(popUp::isFinishing);
        if (shownPopup.get() == popUp) shownPopup.pause().stop().destroy();
        int code = shadowOf(popUp).getResultCode();
        shadowOf(host).receiveResult(popUp.getIntent(), code, null);
        return code;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String lastToast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.custom_toast_text);
    }

    /** Fills the join form with a name, email and phone and sends it. */
    static void fillJoinForm(ActionPopUp form, String email) {
        ((TextView) form.findViewById(R.id.custFirstName)).setText("Ana");
        ((TextView) form.findViewById(R.id.custLastName)).setText("Silva");
        ((TextView) form.findViewById(R.id.custEmail)).setText(email);
        ((TextView) form.findViewById(R.id.custPhone)).setText("+1 555 0199");
        labelled(form.getWindow().getDecorView(), form.getString(R.string.popup_join)).performClick();
    }

    /** Joins the business as a new customer through the tab bar's join form; answers the new customer's id. */
    static String join(BaseActivity host) {
        action(host, "Join club").performClick();
        ActionPopUp form = popup(host, "customers");
        fillJoinForm(form, "ana@example.com");
        await(form::isFinishing);
        return CurrentUser.custId;
    }

    /** Long-presses module 1 of the cover flow: the admin code dialog. */
    static AlertDialog adminDialog(BaseActivity host) throws Exception {
        CoverFlow flow = flow(host);
        int p = 0;
        while (!((JSONObject) AppConfig.getModules().get(String.valueOf(p))).getString("biz_mod_mod_id").equals("1")) p++;
        flow.getOnItemLongClickListener().onItemLongClick(flow, flow.getAdapter().getView(p, null, flow), p, p);
        await(() -> true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void sendCode(AlertDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.user_code)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Signs in as the business's admin with its code, as the admin does from the menu. */
    static void becomeAdmin(BaseActivity host) throws Exception {
        sendCode(adminDialog(host), StubServer.adminCode());
        await(() -> AppSession.CurrentBiz.isAdmin());
    }
}
