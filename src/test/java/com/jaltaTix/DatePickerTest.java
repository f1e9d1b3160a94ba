/*
 * Drives the join form's birthday field through Robolectric. A click opens a DatePickerDialog, the
 * test sets a date and presses the positive button, and then it reads the field's text. It also
 * reopens the dialog to check that the picker starts from that text. CurrentUser.dateOrder is a
 * static field shared with the app, so the test switches it partway through, and the @After hook
 * sets it back afterwards.
 */
package com.jaltaTix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;

import com.paptap.pt151383.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import user.CurrentUser;

/** A date field (the join form's birthday, from the tab bar's join action): BaseActivity.btn_date_Click, the date dialog, onDateSet. */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {

    @After
    public void restore() {
        // dateOrder is static, so a "0" left here would carry into every later test in the same
        // JVM; resetting it keeps the month-first order the first half of this test expects.
        CurrentUser.dateOrder = "1";
    }

    private DatePickerDialog openPicker(TextView field) {
        field.performClick();
        // The click posts the dialog's show to the main looper; idling runs it, so getLatestDialog
        // returns this picker and not an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private void pick(TextView field, int year, int month, int day) {
        DatePickerDialog dialog = openPicker(field);
        // DatePicker months are zero-based, as in java.util.Calendar, so month 2 is March.
        dialog.getDatePicker().updateDate(year, month, day);
        // The positive button is what fires the date listener that writes the field; the idle
        // after it lets that write land.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedDateIsWrittenAndReadBackInTheUsersDateOrder() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
        BaseActivity host = MenuTestSupport.start();
        MenuTestSupport.action(host, "Join club").performClick();
        ActionPopUp popUp = MenuTestSupport.popup(host, "customers");
        TextView birthday = (TextView) popUp.findViewById(R.id.custBirthday);

        // Month 2 is March, so with dateOrder "1" the field is written month first and
        // zero-padded: 03/07/1985.
        pick(birthday, 1985, 2, 7);
        assertEquals("03/07/1985", birthday.getText().toString());
        // Opened again, the picker starts at the date the field holds.
        DatePicker picker = openPicker(birthday).getDatePicker();
        assertEquals(1985, picker.getYear());
        assertEquals(2, picker.getMonth());
        assertEquals(7, picker.getDayOfMonth());

        CurrentUser.dateOrder = "0";
        // The field is emptied so the next pick does not start from the month-first text written
        // above.
        birthday.setText("");
        pick(birthday, 1990, 10, 25);
        // Month 10 is November, and with dateOrder "0" the day comes first: 25/11/1990.
        assertEquals("25/11/1990", birthday.getText().toString());
        picker = openPicker(birthday).getDatePicker();
        // Read back day first, month 10 and day 25 come back unswapped.
        assertEquals(10, picker.getMonth());
        assertEquals(25, picker.getDayOfMonth());
    }
}
