/*
 * Stand-in for com.fourmob.datetimepicker.date.DatePickerDialog (a date picker dialog library): a
 * support-v4 DialogFragment that shows the platform's android.app.DatePickerDialog at the given
 * date, limited to the year range, and hands the picked date (month 0-based) to its
 * OnDateSetListener. With vibrate on, the pick gives a short haptic tick.
 */
package com.fourmob.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.HapticFeedbackConstants;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int month, int day);
    }

    private OnDateSetListener listener;
    private int year, month, day;
    private int minYear = 1900, maxYear = 2100;
    private boolean vibrate = true;

    public DatePickerDialog() {
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int month, int day,
                                               boolean vibrate) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = month;
        dialog.day = day;
        dialog.vibrate = vibrate;
        return dialog;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setYearRange(int minYear, int maxYear) {
        if (maxYear < minYear) {
            throw new IllegalArgumentException("Year end must be larger than year start");
        }
        this.minYear = minYear;
        this.maxYear = maxYear;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The platform's android.app.DatePickerDialog is shown here, unlike the library, whose
        // dialog draws its own calendar and year list.
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        if (vibrate) {
                            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        }
                        if (listener != null) {
                            listener.onDateSet(DatePickerDialog.this, y, m, d);
                        }
                    }
                }, year, month, day);
        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(minYear, Calendar.JANUARY, 1);
        Calendar max = Calendar.getInstance();
        max.clear();
        max.set(maxYear, Calendar.DECEMBER, 31);
        dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        return dialog;
    }
}
