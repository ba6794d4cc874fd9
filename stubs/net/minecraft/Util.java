// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    /**
     * This stub uses an unbounded cached pool whose threads are all named Worker-Main; Minecraft
     * uses a fork-join pool sized from the processor count, with numbered workers.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    public static long m_137550_() {
        return m_137569_() / 1000000L;
    }

    public static long m_137569_() {
        return System.nanoTime();
    }

    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }

    public static Util.OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT);
        if (name.contains("win")) {
            return Util.OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return Util.OS.OSX;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return Util.OS.SOLARIS;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return Util.OS.LINUX;
        }
        return Util.OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN
    }
}
