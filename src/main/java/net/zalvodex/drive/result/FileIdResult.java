package net.zalvodex.drive.result;

/**
 * Outcome of a create-folder or rename task: the resulting file id, or the exception that stopped it.
 */
public class FileIdResult
{
	public String		fileId;
	public Exception	exception;
	public boolean		cancelled	= false;
}
