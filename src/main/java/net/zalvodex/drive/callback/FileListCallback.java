package net.zalvodex.drive.callback;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

/**
 * onFilesLoaded gets at most one page of ten files, each with a non-null size.
 */
public interface FileListCallback
{
	/**
	 * Handles a request failure.
	 * 
	 * @param exception
	 *            The exception that occurred.
	 */
	public void onError(Exception exception);

	/**
	 * Handles a request success.
	 * 
	 * @param files
	 *            The files.
	 */
	public void onFilesLoaded(ArrayList<File> files);
}
