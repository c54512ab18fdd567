/*
 * Fetches Google Drive file metadata matching a query on a background thread and hands it to a
 * FileListCallback. As in the other Drive tasks, the constructor builds the client and starts
 * execution itself. listFiles reads one page of at most 10 entries into a ListFilesResult.
 * onPostExecute passes that result to deliverFiles on the main thread, which calls onError or
 * onFilesLoaded. isRunning stays true from construction until delivery.
 */
package net.zalvodex.drive.task;

import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.List;

import net.zalvodex.drive.callback.FileListCallback;
import net.zalvodex.drive.result.ListFilesResult;

public class ListFilesTask extends AsyncTask
{

	private boolean running=false,pageFlag; 
	private String query; 
	public FileListCallback	callback;
	private Drive drive=null;
	public ListFilesTask(GoogleAccountCredential credential,String query,boolean pageFlag, FileListCallback callback)
	{
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		this.drive = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
											.setRootUrl(net.zalvodex.easyftp.utils.SettingsStore.getGoogleDriveRootUrl(credential.getContext()))
											.build();

		this.callback = callback;
		this.query = query;
		this.pageFlag = pageFlag;

		this.running = true;

		this.execute(new String[0]);
		Log.i("ServiceU", "executed");
	}
	@Override
	protected void onPreExecute()
	{

	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		return this.listFiles((String[]) params);
	}

	/**
	 * Lists the first page of files matching the query; runs on the background thread.
	 */
	protected ListFilesResult listFiles(String... inputs)
	{
		ListFilesResult result = new ListFilesResult();
		try
		{
			// Only the first page is fetched, capped at 10 entries; the fields mask limits each
			// entry to id, name, size, extension, modified time, MIME type and parents.
			Drive.Files.List fileList = this.drive.files().list()
			    .setPageSize(10)
			    .setQ(this.query)
			    .setFields("nextPageToken, files(id, name, size, fileExtension, modifiedTime, mimeType, parents)");
			FileList googleFiles = fileList.execute();
			List<File> files = googleFiles.getFiles();
			if (files != null)
			{
				for (File file : files)
				{
					// Entries returned without a size are given 0, so consumers can read getSize
					// without a null check.
					if (file.getSize() == null)
					{
						file.setSize((long)0);
					}
					result.files.add(file);
				}
			}
			else
			{
				// When the response has no file list, nothing is added and onFilesLoaded later
				// receives result.files unchanged.
				Log.i("GDrive", "is null");
			}
		}
		catch (Exception e)
		{
			result.exception = e;
		}
		catch (Throwable ignored)
		{

		}

		Log.i("GDrive", "return data");
		// An Error caught above leaves exception null, so onFilesLoaded receives whatever entries
		// were added before it was thrown.
		return result;
	}

	protected void deliverFiles(ListFilesResult result)
	{
		this.running = false;

		if (result.cancelled)
		{
			return;
		}

		if (result.exception != null)
		{
			// No message is derived here; this callback takes only the exception.
			this.callback.onError(result.exception);
		}
		else
		{
			this.callback.onFilesLoaded(result.files);
		}
	}

	public void checkRunning()
	{
		if (!this.isRunning())
		{
			return;
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		this.deliverFiles((ListFilesResult) result);
	}

	public boolean isRunning()
	{
		return this.running;
	}
}
