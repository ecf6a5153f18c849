package com.daldalia.capi.utils;

public class UnhandledExceptionLogger implements Thread.UncaughtExceptionHandler {

     private final Thread.UncaughtExceptionHandler defaultUEH;

     public UnhandledExceptionLogger()
     {
         // Captures whichever handler was the default at construction, so this instance can then
         // be installed as the default and still pass exceptions on.
         this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
     }

    /**
     * called whenever an exception is thrown and not handled anywhere in the thread stack
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        CapiTrace.WriteError(ex, "Globally unhandled exception!");

        // Logs first, then leaves normal handling to the captured handler.
        defaultUEH.uncaughtException(thread, ex);
    }
    
}
