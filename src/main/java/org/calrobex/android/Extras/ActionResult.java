package org.calrobex.android.Extras;

public class ActionResult {
	public Object data;
	public boolean OK = true;
	public String message = "";
	public Exception exception = null;

	/**
	 * Represents a generic operation result
	 * 
	 * @param isOK
	 *            Is it done?
	 * @param message
	 *            The message if it's not done.
	 */
	public ActionResult(boolean isOK, String message) {
		this.OK = isOK;
		this.message = message;
	}

	/**
	 * @param isOK
	 *            Is it done?
	 * @param message
	 *            The message if it's not done.
	 * @param exception
	 *            The exception if it failed.
	 */
	public ActionResult(boolean isOK, String message, Exception exception) {
		this.OK = isOK;
		this.message = message;
		this.exception = exception;
	}

	/**
	 * A null exception leaves the defaults, so the result still reads as OK with an empty message.
	 */
	public ActionResult(Exception e) {
		if (e != null) {
			this.OK = false;
			this.message = e.getMessage();
			this.exception = e;
		}
	}

	/**
	 * Defaults to OK with an empty message and null data.
	 */
	public ActionResult() {
		// Nothing to do here...
	}
}
