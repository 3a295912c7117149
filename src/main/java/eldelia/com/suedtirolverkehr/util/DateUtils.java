/*
 * Turns a past date into a relative age label taken from string resources, choosing minutes,
 * hours, a today label or days by elapsed time.
 */
package eldelia.com.suedtirolverkehr.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import eldelia.com.suedtirolverkehr.R;

public class DateUtils {

    public static String getDateDifference(Date date, Context context) {
        Calendar currentDate = Calendar.getInstance();
        Calendar givenDate = Calendar.getInstance();

        currentDate.setTime(new Date());
        givenDate.setTime(date);

        // A future date gives a negative difference, which lands in the minutes branch.
        long diff = currentDate.getTimeInMillis() - givenDate.getTimeInMillis();

        long xMinute = diff / (60 * 1000);
        // Integer division truncates, so 119 minutes gives xHour 1.
        long xHour = diff / (60 * 60 * 1000);
        long Days = diff / (24 * 60 * 60 * 1000);

        // Under an hour reports minutes; 90 minutes skips this and shows the singular hour text.
        if (xMinute < 60) {
            return xMinute == 1 ? String.format(context.getString(R.string.str_minute), xMinute) : String.format(context.getString(R.string.str_minuten), xMinute);
        } else if (xHour < 6) {
            return xHour == 1 ? String.format(context.getString(R.string.str_stunde), xHour) : String.format(context.getString(R.string.str_stunden), xHour);
        } else if (xHour < 24) {
            // Six to under 24 hours returns a fixed label with no count.
            return context.getString(R.string.str_heute);
        }

        if (Days < 14) {
            // 24 to 47 hours gives Days 1 and the singular day text; counts run up to 13.
            return Days == 1 ? String.format(context.getString(R.string.str_tag), Days) : String.format(context.getString(R.string.str_tagen), Days);
        }

        if (Days < 365) {
            return Days == 1 ? "" : "";
        }

        return "";

    }

}
