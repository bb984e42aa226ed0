// Stand-in for Minecraft 1.21.1 (net.minecraft.CrashReport): a crash's title and the throwable that caused it.
package net.minecraft;

public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    public static CrashReport forThrowable(Throwable cause, String title) {
        return new CrashReport(title, cause);
    }

    public String getTitle() {
        return title;
    }

    public Throwable getException() {
        return exception;
    }
}
