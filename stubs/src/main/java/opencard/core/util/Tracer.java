/*
 * STAND-IN, not part of the project: OpenCard Framework's
 * opencard.core.util.Tracer (the framework is not on Maven Central): trace
 * messages of a class, written to standard error as
 * "[LEVEL] class.method: message" when the system property OpenCard.trace
 * is set (to "debug" for debug messages too).
 */
package opencard.core.util;

public class Tracer {

    private final String source;

    public Tracer(Class<?> source) {
        this.source = source.getName();
    }

    public void info(String method, String message) {
        trace("INFO", method, message);
    }

    public void debug(String method, String message) {
        if ("debug".equalsIgnoreCase(System.getProperty("OpenCard.trace"))) {
            trace("DEBUG", method, message);
        }
    }

    private void trace(String level, String method, String message) {
        if (System.getProperty("OpenCard.trace") != null) {
            System.err.println("[" + level + "] " + source + "." + method + ": " + message);
        }
    }
}
