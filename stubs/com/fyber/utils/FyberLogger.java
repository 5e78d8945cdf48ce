// Stand-in for the Fyber SDK's FyberLogger (not served here): just the member this game calls.
package com.fyber.utils;

public class FyberLogger {
    private static boolean ms_loggingEnabled = false;

    public static void enableLogging(boolean enabled) {
        ms_loggingEnabled = enabled;
    }
}
