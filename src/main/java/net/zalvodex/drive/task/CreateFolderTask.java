/*
 * Creates a Google Drive folder under a given parent on a background thread and reports its ID
 * through a ResultCallback. The constructor builds the Drive client with the configured root URL
 * and starts the task itself, so creating the object sends the request. createFolder runs in
 * doInBackground and packs the ID or the exception into a FileIdResult. onPostExecute hands that
 * result to deliverResult on the main thread, which calls onError or onSuccess.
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

import java.util.Collections;

import net.zalvodex.drive.callback.ResultCallback;
import net.zalvodex.drive.result.FileIdResult;

public class CreateFolderTask extends AsyncTask
{
	public ResultCallback	callback;
	private Drive			drive			= null;
	private String			parentId, folderName;
	private boolean			running			= false;

	public CreateFolderTask(GoogleAccountCredential credential, String parentId, String folderName, ResultCallback callback)
	{
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		this.drive = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
											.setRootUrl(net.zalvodex.easyftp.utils.SettingsStore.getGoogleDriveRootUrl(credential.getContext()))
											.build();

		this.callback = callback;
		this.parentId = parentId;
		this.folderName = folderName;

		this.running = true;

		// Starts the task at once; an AsyncTask can execute only once, so each folder needs a new
		// instance.
		this.execute(new String[0]);
	}

	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return this.createFolder((String[]) params);
	}

	/**
	 * Creates the folder under the parent; runs on the background thread.
	 */
	protected FileIdResult createFolder(String... inputs)
	{

		FileIdResult result = new FileIdResult();
		// Any exception reaches onError. Other throwables (errors) are swallowed, leaving both
		// fields null, so the callback gets onSuccess(null).
		try
		{
			// The folder MIME type makes Drive create a folder rather than a file, placed under
			// exactly one parent; requesting only the id field limits the response to the new ID.
			File metadata = new File().setName(this.folderName).setParents(Collections.singletonList(this.parentId)).setMimeType("application/vnd.google-apps.folder");
			File googleFile = this.drive.files().create(metadata).setFields("id").execute();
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
		this.running = false;

		// A result marked cancelled ends here without calling either callback.
		if (result.cancelled)
		{
			return;
		}

		if (result.exception != null)
		{
			// An exception without a message still gives the callback a non-null text.
			String message = (result.exception.getMessage() != null) ? result.exception.getMessage() : "Unknown Error";
			this.callback.onError(result.exception, message);
		}
		else
		{
			this.callback.onSuccess(result.fileId);
		}
	}
}
