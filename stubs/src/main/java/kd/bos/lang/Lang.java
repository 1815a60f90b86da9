// Stand-in for the platform's current language: always zh_CN.
package kd.bos.lang;

import java.util.Locale;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public Locale getLocale() {
        return Locale.SIMPLIFIED_CHINESE;
    }
}
