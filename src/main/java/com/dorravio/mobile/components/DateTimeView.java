/*
 * Compound view that inflates the datetime layout, a read-only text field and a picker button, and
 * fills the field from a dialog chosen by the type string. A type of "date", null, "null" or
 * anything unrecognised opens a date dialog that writes dd-MM-yyyy. "datetime" opens a
 * SlideDateTimePicker through the FragmentManager, and "time" opens a 24-hour time dialog. Only
 * the three-argument constructor sets type and fm; the others leave type null and so always get
 * the date dialog.
 */
package com.dorravio.mobile.components;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dorravio.mobile.R;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeView extends LinearLayout {

    private EditText myEditText;
    private Context context;
    private ImageButton picker;
    private String type;
    private FragmentManager fm;
    public DateTimeView(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }

    public DateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }

    public DateTimeView(Context context, String type, FragmentManager fm) {
        super(context);
        this.context=context;
        // init reads type once to pick the click listener, so type is assigned before init runs.
        this.type = type;
        this.fm = fm;
        init();
    }
    public void init(){
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.datetime, this, true);


        // Pattern for datetime picks: full month name, day and year, then 12-hour time with its
        // marker in the default locale. A time of 15:07 ends in "03:07 PM" in an English locale.
        final SimpleDateFormat mFormatter = new SimpleDateFormat("MMMM dd yyyy hh:mm aa");
        myEditText = (EditText)findViewById(R.id.date);
        picker = (ImageButton) findViewById(R.id.datetimepicker);
        myEditText.setClickable(false);
        myEditText.setFocusable(false);
        // Default-style time format for the device locale. Time picks fill the field with this,
        // not with the datetime pattern above.
        final DateFormat timeFormat= DateFormat.getTimeInstance();
        // Kept across time picks: each pick sets its hour and minute, so the time dialog reopens
        // on the last choice. Its seconds stay as they were when init ran.
        final Calendar dateAndTime=Calendar.getInstance();
        final Calendar newCalendar = Calendar.getInstance();
        int year = newCalendar.get(Calendar.YEAR);
        int month = newCalendar.get(Calendar.MONTH);
        int day = newCalendar.get(Calendar.DAY_OF_MONTH);
        // Locale.US keeps the digits ASCII. A month index of 2 from the dialog formats as 03, so
        // the fifth day of that month reads 05-03- followed by the year.
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // Built once with the date at init time and reused by every date click.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            // The month is 0-based in both the listener and Calendar.set.
            public void onDateSet(DatePicker view, int yearx, int monthx, int dayx) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(yearx, monthx, dayx);
                myEditText.setText(dateFormatter.format(newDate.getTime()));
            }

        },year, month, day);
        final TimePickerDialog.OnTimeSetListener timeSetListener=new TimePickerDialog.OnTimeSetListener()
        {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                dateAndTime.set(Calendar.MINUTE, minute);
                myEditText.setText(timeFormat.format(dateAndTime.getTime()));
            }
        };
        final SlideDateTimeListener listener = new SlideDateTimeListener() {

            @Override
            public void onDateTimeSet(Date date) {

                myEditText.setText(mFormatter.format(date));
            }

            @Override
            public void onDateTimeCancel()
            {
                // Cancelling the slide picker clears the field, so an earlier value is lost.
                myEditText.setText("");
            }
        };

        // Shows the date dialog as spinners rather than a calendar grid.
        datePickerDialog.getDatePicker().setCalendarViewShown(false);
        datePickerDialog.getDatePicker().setSpinnersShown(true);

        if(type != null && !type.equals("null")) {
            if (type.equals("date")) {
                picker.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        datePickerDialog.show();
                    }
                });
            }else if (type.equals("datetime")) {
                picker.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Each click builds a new picker that starts at the current moment, not at
                        // the date already in the field.
                        new SlideDateTimePicker.Builder(fm)
                                .setListener(listener)
                                .setInitialDate(new Date())
                                .build()
                                .show();
                    }
                });
            } else if (type.equals("time")) {
                picker.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The final true selects a 24-hour dial. The starting hour and minute come
                        // from dateAndTime.
                        new TimePickerDialog(context, timeSetListener, dateAndTime.get(Calendar.HOUR_OF_DAY),
                                dateAndTime.get(Calendar.MINUTE), true).show();
                    }
                });
            } else {
                picker.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        datePickerDialog.show();
                    }
                });
            }
        }else {
            picker.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    datePickerDialog.show();
                }
            });
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }
    /**
     * Expects a color resource id, resolved with ContextCompat.getColor, and colors only the text
     * field.
     */
    @Override
    public void setBackgroundColor(int color) {
        myEditText.setBackgroundColor(ContextCompat.getColor(context,color));
    }

    /**
     * Disables the picker button, swaps in the disabled date icon and gives the field the
     * deselected background.
     */
    public void disableView() {
        picker.setEnabled(false);
        picker.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_date_disabled));
        myEditText.setBackgroundDrawable(getResources().getDrawable(R.drawable.editdeselector));
    }

    public EditText getMyEditText() {
        return myEditText;
    }

    public ImageButton getPicker() {
        return picker;
    }
}
