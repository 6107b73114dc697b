/*
 * Callback that receives the share request's response text on completion.
 */
package org.calrobex.android.Share;

public interface SharerInterface {
    public void onShareDone(String result);
}
