/*
 * Receives a metadata lookup's outcome: a tag map, or the error.
 */
package org.calrobex.android.Extras.ID3;

import java.util.Map;

public interface ID3Callback {
	public void onFinished(Map<Integer, String> result);
	public void onError(Throwable ex);
}
