package net.zalvodex.drive.callback;

/**
 * Tasks never pass a null message, but onSuccess can receive a null ID when no file came back.
 */
public interface ResultCallback
{
	/**
	 * Handles a request failure.
	 * 
	 * @param exception
	 *            The exception that occurred.
	 * @param message
	 *            An error message.
	 */
	public void onError(Exception exception, String message);

	/**
	 * Handles a request success.
	 * 
	 * @param fileId
	 *            The resulting file ID.
	 */
	public void onSuccess(String fileId);
}
