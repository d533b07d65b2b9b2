// Stand-in for the SlideDateTimePicker library: a support DialogFragment shown on the given FragmentManager
// with the platform DatePicker, then (after OK) the platform TimePicker, starting at the initial date. The
// second OK reports the picked date and time; Cancel, back or a tap outside report onDateTimeCancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {
    private static final String TAG = "SlideDateTimePicker";

    private final FragmentManager fragmentManager;
    private final SlideDateTimeListener listener;
    private final Date initialDate;

    private SlideDateTimePicker(Builder b) {
        fragmentManager = b.fragmentManager;
        listener = b.listener;
        initialDate = b.initialDate != null ? b.initialDate : new Date();
    }

    public void show() {
        if (listener == null) {
            throw new NullPointerException("a SlideDateTimeListener must be set");
        }
        PickerDialog dialog = new PickerDialog();
        dialog.listener = listener;
        dialog.initial.setTime(initialDate);
        dialog.show(fragmentManager, TAG);
    }

    /**
     * The library's Builder also takes a minimum and a maximum date, a 24-hour choice, a theme and
     * an indicator color. This Builder takes only the listener and the initial date, so none of
     * those limits or looks can be set here.
     */
    public static class Builder {
        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate;

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return new SlideDateTimePicker(this);
        }
    }

    /** The dialog: date first, time after the first OK. */
    public static class PickerDialog extends DialogFragment {
        SlideDateTimeListener listener;
        final Calendar initial = Calendar.getInstance();
        private DatePicker datePicker;
        private TimePicker timePicker;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (listener == null) {
                // Recreated by the system without the app's listener: nothing to report to.
                setShowsDialog(false);
                dismiss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FrameLayout frame = new FrameLayout(getActivity());
            datePicker = new DatePicker(getActivity());
            datePicker.init(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH), null);
            timePicker = new TimePicker(getActivity());
            timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));
            timePicker.setVisibility(View.GONE);
            frame.addView(datePicker);
            frame.addView(timePicker);
            return new AlertDialog.Builder(getActivity())
                    .setView(frame)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.onDateTimeCancel();
                        }
                    })
                    .create();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Replaces the OK handler so the first OK moves on to the time instead of closing.
            ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In the library, the date and time are tabs that can be switched either way
                    // before OK. Here, once the time picker shows, the date can't be changed again
                    // without cancelling.
                    if (timePicker.getVisibility() != View.VISIBLE) {
                        datePicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.VISIBLE);
                        return;
                    }
                    Calendar picked = Calendar.getInstance();
                    picked.clear();
                    picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                    dismiss();
                    listener.onDateTimeSet(picked.getTime());
                }
            });
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            listener.onDateTimeCancel();
        }
    }
}
