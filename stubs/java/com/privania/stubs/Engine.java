/*
 * Stand-in for the native engine's side of the bridge: the Java face of stubs/privania.c, the
 * libprivania stand-in that records every native call the app makes instead of running a player.
 */
package com.privania.stubs;

public final class Engine {
    static {
        System.loadLibrary("privania");
    }

    /**
     * The calls recorded since the last call, oldest first, one line each: the method's name, then
     * its arguments, tab-separated.
     */
    public static native String[] received();

    private Engine() {}
}
