// Stand-in for the platform's date helper: the JVM's time zone.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
