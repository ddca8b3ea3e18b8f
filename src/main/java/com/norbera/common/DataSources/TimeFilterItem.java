/*
 * A meta filter item carrying a time-of-day range and its initial selection state.
 */
package com.norbera.common.DataSources;

public class TimeFilterItem extends FilterItem {

    /**
     * Each range is a start and end time joined by ##-##, and together the three cover a whole day
     * without overlap.
     */
    public static final String TIME_MORNING = "00:00:00##-##11:59:59";
    public static final String TIME_AFTERNOON = "12:00:00##-##16:59:59";
    public static final String TIME_EVENING = "17:00:00##-##23:59:59";

    public final String mTimeValue;

    //Constructor
    public TimeFilterItem(String uid, String title, int viewPosition, int absolutePosition, String timeValue, boolean selected) {
        super(uid, title, viewPosition, absolutePosition, Type.META);
        mTimeValue = timeValue;
        mActive = selected;
    }
}
