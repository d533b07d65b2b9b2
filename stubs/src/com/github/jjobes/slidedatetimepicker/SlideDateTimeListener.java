// Stand-in for the SlideDateTimePicker library's listener: told the picked date and time, or the cancel.
package com.github.jjobes.slidedatetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
    public abstract void onDateTimeSet(Date date);

    public abstract void onDateTimeCancel();
}
