/*
 * Checks each tab-bar action of a freshly started app against StubServer by clicking its item,
 * found by label through MenuTestSupport.action. The result is then read back from Robolectric:
 * the next started activity, the latest alert dialog, the last toast or a shown popup. Some tests
 * change the environment between taps, such as installing packages, changing the manufacturer or
 * dropping the network, to reach the other branch of an action.
 */
package com.jaltaTix;

import static com.jaltaTix.MenuTestSupport.start;
import static com.jaltaTix.MenuTestSupport.action;
import static com.jaltaTix.MenuTestSupport.await;
import static com.jaltaTix.MenuTestSupport.lastToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.paptap.pt151383.R;

import devTools.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Each tab-bar action from a tap on its item, on Layout1 started as the app starts. */
@RunWith(RobolectricTestRunner.class)
public class TabBarActionsTest {
    /**
     * Replaced by tests that change a server value and then start the app again.
     */
    private BaseActivity host;

    @Before
    public void startApp() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
        host = start();
    }

    /**
     * Gives null when the click started no activity. getNextStartedActivity removes the intent it
     * returns, so each call sees only what this click started.
     */
    private Intent tap(String label) {
        action(host, label).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void eachActionStartsItsIntentDialogOrScreen() {
        assertEquals("tel:+1 555 0100", tap("Call us").getDataString());
        assertEquals("sms:+1 555 0101", tap("Text us").getDataString());
        Intent mail = tap("Email");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("hello@harborlane.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The started intent carries the shared intent in EXTRA_INTENT, as a chooser does; the
        // text to share is read from that inner intent.
        Intent share = tap("Share").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("/qr/?SESS=GF87687-151383-"));

        // Rate starts no activity; instead it shows an alert dialog.
        assertEquals(null, tap("Rate"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Intent join = tap("Join club");
        assertEquals(ActionPopUp.class.getName(), join.getComponent().getClassName());
        assertEquals("customers", join.getStringExtra("Layout"));

        // the map needs Google Play Services
        assertEquals(null, tap("Find us"));
        // The first Find us tap, made before any Play Services package is installed, only toasts.
        assertEquals("This module won't run without Google Play Services installed", lastToast());
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // After this install, the package manager finds com.google.android.gms, so the next tap
        // opens the map.
        shadowOf(host.getPackageManager()).installPackage(gms);
        // the map popup shows the business through the marker adapter, with its logo
        action(host, "Find us").performClick();
        ActionPopUp map = MenuTestSupport.popup(host, "map");
        assertEquals("12 Harbor Lane, Portsmouth", ((TextView) map.findViewById(R.id.snippet)).getText().toString());
        // The icon's tag holds the logo URL, built from the paptapUrl value plus
        // /bizImages/logo.png.
        assertEquals(Utils.getValue("paptapUrl", host) + "/bizImages/logo.png", map.findViewById(R.id.icon).getTag());
    }

    @Test
    public void onAnAmazonDeviceTheMapNeedsAmazonsMapServiceAndUsesIt() {
        // With manufacturer Amazon, the app looks for Amazon's map service. AmazonMapsRuntimeUtil
        // answers SERVICE_MISSING until com.amazon.geo.mapsv2.services is installed.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(null, tap("Find us"));
        assertEquals("There is no map service available on this device.", lastToast());
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.amazon.geo.mapsv2.services";
        shadowOf(host.getPackageManager()).installPackage(maps);
        action(host, "Find us").performClick();
        ActionPopUp map = MenuTestSupport.popup(host, "map");
        assertEquals("Harbor Lane Cafe", ((TextView) map.findViewById(R.id.title)).getText().toString());
        assertEquals(Utils.getValue("paptapUrl", host) + "/bizImages/logo.png", map.findViewById(R.id.icon).getTag());
    }

    @Test
    public void aMissingPhoneAndBeingOfflineAreToldInToasts() throws Exception {
        // The phone value is emptied before the app starts again, so the restarted app has no
        // number to call.
        StubServer.setBizValue("biz_phone", "");
        host = start();
        assertEquals(null, tap("Call us"));
        assertEquals("Harbor Lane Cafe " + Utils.getValue("menu_label_50", host), lastToast());
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline, so Email and Add app
        // both toast menu_label_15.
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = Utils.getValue("menu_label_15", host);
        assertEquals(null, tap("Email"));
        assertEquals(offline, lastToast());
        // Clears the Email toast, so the next assertion can only pass on a toast shown by Add app.
        ShadowToast.reset();
        assertEquals(null, tap("Add app"));
        assertEquals(offline, lastToast());
    }

    @Test
    public void tapmeAddsTheAppThenRemovesIt() throws Exception {
        // Taken before the first click, because action finds items by their label text and this
        // label changes.
        final TextView label = (TextView) action(host, "Add app").findViewById(R.id.actionText);
        final String remove = Utils.getValue("menu_label_43", host);
        action(host, "Add app").performClick();
        // The label changes only when the add finishes, not at the click, so the test polls with
        // await.
        await(() -> label.getText().toString().equals(remove));
        assertEquals(Utils.getValue("menu_label_44", host), lastToast());
        assertEquals("1", com.core.AppSession.AppConfig.getAddedState());

        // After the add, the item is found under its new menu_label_43 label.
        action(host, remove).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Utils.getValue("menu_label_42", host), ((TextView) confirm.findViewById(R.id.text)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the dialog removes the app, and the label goes back to Add app.
        await(() -> label.getText().toString().equals("Add app"));
        assertEquals(Utils.getValue("menu_label_45", host), lastToast());
    }
}
