// Stand-in's date functions of the platform's DataSet expressions (TO_DATE, TO_CHAR with Java date patterns).
package standin;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class Functions {
    private Functions() {
    }

    public static Timestamp toDate(String text, String pattern) throws ParseException {
        return text == null ? null : new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
    }

    public static Timestamp toDate(String text, String pattern, String timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return text == null ? null : new Timestamp(format.parse(text).getTime());
    }

    public static String toChar(Timestamp value, String pattern) {
        return value == null ? null : new SimpleDateFormat(pattern).format(value);
    }
}
