package com.melvotro;

/**
 * A event listener for setting a callback to be called after execution
 */

public interface OnPostHTTPRequestListener {
    /**
     * Takes no arguments, so any result must reach the listener some other way.
     */
    public abstract void onPostExecute();
}
