/*
 * Checks the German relative-time text that DateUtils.getDateDifference gives for dates at fixed
 * distances in the past, across its minute, hour, heute, day and empty bands.
 */
package eldelia.com.suedtirolverkehr.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();

    /** The text for a date this long ago, with half a minute to spare against the running clock. */
    private String ago(long millis) {
        // The extra half minute puts each case inside its band. For example, ago(HOUR) asks about
        // 60.5 minutes back, clear of the band's lower edge.
        return DateUtils.getDateDifference(new Date(System.currentTimeMillis() - millis - MINUTE / 2), context);
    }

    @Test
    public void textFollowsTheElapsedTime() {
        assertEquals("vor 1 Minute", ago(MINUTE));
        assertEquals("vor 5 Minuten", ago(5 * MINUTE));
        assertEquals("vor 1 Stunde", ago(HOUR));
        assertEquals("vor 5 Stunden", ago(5 * HOUR));
        // From 6 hours up to a day the text is heute rather than an hour count. At 14 days or more
        // it is empty.
        assertEquals("heute", ago(6 * HOUR));
        assertEquals("heute", ago(23 * HOUR));
        assertEquals("vor 1 Tag", ago(DAY));
        assertEquals("vor 13 Tagen", ago(13 * DAY));
        assertEquals("", ago(14 * DAY));
    }
}
