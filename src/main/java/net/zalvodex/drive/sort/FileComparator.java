package net.zalvodex.drive.sort;

import com.google.api.services.drive.model.File;

import java.util.Comparator;

import net.zalvodex.easyftp.Constants.ToggleCodes;

/**
 * Raw Comparator for Drive files (com.google.api.services.drive.model.File), with the same sort keys
 * and directions as TransferManager.FileComparator and FileManager.FileComparator. A folder is a file
 * whose MIME type contains "folder", as FileItem decides.
 */
public class FileComparator implements Comparator
{
	private int	sortKey		= 0;
	private int	sortOrder	= 0;

	public FileComparator(int sortKey, int sortOrder)
	{
		this.sortKey = sortKey;
		this.sortOrder = sortOrder;
	}

	/**
	 * Any sortKey other than NAME, MODIFIED or SIZE puts folders before files, each group by name.
	 * Descending reverses the whole order.
	 */
	@Override
	public int compare(Object first, Object second)
	{
		boolean ascending = this.sortOrder == ToggleCodes.ToggleStates.ASCENDING;
		File file1 = (File) (ascending ? first : second);
		File file2 = (File) (ascending ? second : first);
		if (this.sortKey == ToggleCodes.ToggleModes.MODIFIED)
		{
			return Long.compare(modified(file1), modified(file2));
		}
		else if (this.sortKey == ToggleCodes.ToggleModes.SIZE)
		{
			return Long.compare(size(file1), size(file2));
		}
		else if (this.sortKey != ToggleCodes.ToggleModes.NAME && isFolder(file1) != isFolder(file2))
		{
			return isFolder(file1) ? -1 : 1;
		}
		return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
	}

	private static boolean isFolder(File file)
	{
		return file.getMimeType() != null && file.getMimeType().contains("folder");
	}

	private static long size(File file)
	{
		return file.getSize() == null ? 0L : file.getSize().longValue();
	}

	private static long modified(File file)
	{
		return file.getModifiedTime() == null ? 0L : file.getModifiedTime().getValue();
	}
}
