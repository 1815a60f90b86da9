// Stand-in for the platform's logger factory: writes through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new JulLog(Logger.getLogger(type.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String pattern, Object... args) {
            write(Level.INFO, pattern, args);
        }

        @Override
        public void error(String pattern, Object... args) {
            write(Level.SEVERE, pattern, args);
        }

        @Override
        public void error(Throwable e) {
            logger.logp(Level.SEVERE, logger.getName(), null, e.toString(), e);
        }

        private void write(Level level, String pattern, Object[] args) {
            int n = args.length;
            Throwable thrown = n > 0 && args[n - 1] instanceof Throwable ? (Throwable) args[--n] : null;
            StringBuilder text = new StringBuilder();
            int from = 0;
            for (int i = 0, at; i < n && (at = pattern.indexOf("{}", from)) >= 0; i++, from = at + 2) {
                text.append(pattern, from, at).append(args[i]);
            }
            logger.logp(level, logger.getName(), null, text.append(pattern.substring(from)).toString(), thrown);
        }
    }
}
