// Stand-in for the platform (kd.bos): a plain logger writing one short line per entry to stderr.
package kd.bos.logging;

public class Log {
    private static final int MAX_LENGTH = 1000;

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void info(String pattern, Object... args) {
        write("INFO", format(pattern, args), trailingThrowable(pattern, args));
    }

    public void info(String message, Throwable t) {
        write("INFO", message, t);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(Throwable t) {
        write("ERROR", null, t);
    }

    public void error(String pattern, Object... args) {
        write("ERROR", format(pattern, args), trailingThrowable(pattern, args));
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    // Fills "{}" placeholders in order, as the callers' patterns expect.
    private static String format(String pattern, Object[] args) {
        String p = String.valueOf(pattern);
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (int i = 0; args != null && i < args.length; i++) {
            int at = p.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(p, from, at).append(args[i]);
            from = at + 2;
        }
        return sb.append(p.substring(from)).toString();
    }

    // A Throwable passed after the last placeholder's argument is printed as the entry's exception.
    private static Throwable trailingThrowable(String pattern, Object[] args) {
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        int placeholders = 0;
        for (int at = String.valueOf(pattern).indexOf("{}"); at >= 0; at = pattern.indexOf("{}", at + 2)) {
            placeholders++;
        }
        return placeholders < args.length ? (Throwable) args[args.length - 1] : null;
    }

    /**
     * Messages longer than 1000 characters are cut, and each exception and cause shows only its
     * first three frames, whereas the platform's logger writes messages and stack traces in full.
     */
    private void write(String level, String message, Throwable t) {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(level).append("] [").append(Thread.currentThread().getName()).append("] ")
                .append(name).append(": ");
        if (message != null) {
            sb.append(message.length() > MAX_LENGTH ? message.substring(0, MAX_LENGTH) + "..." : message);
        }
        // The exception with its first few frames and its causes, to keep the output short.
        for (Throwable e = t; e != null; e = e.getCause() == e ? null : e.getCause()) {
            sb.append(e == t ? (message == null ? "" : " | ") : "\n  caused by: ").append(e);
            StackTraceElement[] frames = e.getStackTrace();
            for (int i = 0; i < Math.min(3, frames.length); i++) {
                sb.append("\n    at ").append(frames[i]);
            }
        }
        System.err.println(sb);
    }
}
