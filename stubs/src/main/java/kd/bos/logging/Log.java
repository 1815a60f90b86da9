// Stand-in for the platform's logger; patterns take {} placeholders, a trailing Throwable is printed.
package kd.bos.logging;

public interface Log {
    void info(String pattern, Object... args);

    void error(String pattern, Object... args);

    void error(Throwable e);
}
