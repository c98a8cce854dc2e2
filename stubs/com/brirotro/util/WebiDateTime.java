/*
 * Stand-in for the brirotro utility library (not served by any registry):
 * a point in time and the difference between two of them.
 */
package com.brirotro.util;

import java.util.Date;

public class WebiDateTime {

    private Date time;

    public WebiDateTime() {
        this(0);
    }

    /** The current time. */
    public WebiDateTime(int type) {
        time = new Date();
    }

    public void setTime(Date date, int type) {
        time = date;
    }

    /** This time less the other one: unit 1 seconds, 2 minutes, 0 milliseconds. */
    public long diffDates(WebiDateTime other, int unit) throws UtilsException {
        long millis = time.getTime() - other.time.getTime();
        switch (unit) {
            case 0: return millis;
            case 1: return millis / 1000;
            case 2: return millis / 60000;
            default: throw new UtilsException("Unknown unit " + unit);
        }
    }
}
