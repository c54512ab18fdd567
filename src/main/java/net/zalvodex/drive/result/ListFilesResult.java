package net.zalvodex.drive.result;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;

/**
 * Outcome of a listing task: the files read, or the exception that stopped it.
 */
public class ListFilesResult
{
	public ArrayList<File>	files		= new ArrayList<File>();
	public Exception		exception;
	public boolean			cancelled	= false;
}
