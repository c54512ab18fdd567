/*
 * Renames a Google Drive file on a background thread and reports the file ID through a
 * ResultCallback. The constructor builds the Drive client with the configured root URL and starts
 * the task, so each rename needs a new instance. updateFile sends the rename in doInBackground and
 * stores the ID or the exception in a FileIdResult. onPostExecute passes that result to
 * deliverResult on the main thread.
 */
package net.zalvodex.drive.task;

import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import net.zalvodex.drive.callback.ResultCallback;
import net.zalvodex.drive.result.FileIdResult;

public class UpdateFileTask extends AsyncTask   {

	public ResultCallback	callback;
	private Drive			drive			= null;
	private String			fileId, fileName;
	private boolean			running			= false;

	public UpdateFileTask(GoogleAccountCredential credential, String fileId, String fileName, ResultCallback callback)
	{
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		this.drive = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
											.setRootUrl(net.zalvodex.easyftp.utils.SettingsStore.getGoogleDriveRootUrl(credential.getContext()))
											.build();

		this.callback = callback;
		this.fileId = fileId;
		this.fileName = fileName;

		this.running = true;

		this.execute(new String[0]);
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return this.updateFile((String[]) params);
	}

	/**
	 * Renames the file; runs on the background thread.
	 */
	protected FileIdResult updateFile(String... inputs)
	{

		// Any exception reaches onError. Other throwables (errors) are swallowed, so the callback
		// then gets onSuccess(null).
		FileIdResult result = new FileIdResult();
		try
		{
			// The metadata carries only the new name, so the update changes the name and leaves
			// other fields as they are; only the id is requested back.
			File metadata = new File().setName(this.fileName);
			File googleFile = this.drive.files().update(this.fileId, metadata).setFields("id").execute();
			if (googleFile != null)
			{
				result.fileId = googleFile.getId();
			}
		}
		catch (Exception e)
		{
			result.exception = e;
		}
		catch (Throwable ignored)
		{

		}
		return result;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		this.deliverResult((FileIdResult) result);
	}

	@SuppressWarnings("unchecked")
	protected void deliverResult(FileIdResult result)
	{
		// Cleared before any callback runs, so it is false after a success, an error or a
		// cancelled result alike.
		this.running = false;

		if (result.cancelled)
		{
			return;
		}

		if (result.exception != null)
		{
			// Falls back to Unknown Error when the exception carries no message.
			String message = (result.exception.getMessage() != null) ? result.exception.getMessage() : "Unknown Error";
			this.callback.onError(result.exception, message);
		}
		else
		{
			this.callback.onSuccess(result.fileId);
		}
	}
}
