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

	@Override
	public int compare(Object file1, Object file2)
	{
		return compareFiles((File) file1, (File) file2);
	}

	/**
	 * Any sortKey other than NAME, MODIFIED or SIZE falls through to the folder grouping at the end.
	 * Ascending puts folders before files, each group by name A to Z; descending reverses it.
	 */
	public int compareFiles(File file1, File file2)
	{
		if (this.sortKey == ToggleCodes.ToggleModes.NAME)
		{
			if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING)
			{
				return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
			}
			return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
		}
		else if (this.sortKey == ToggleCodes.ToggleModes.MODIFIED)
		{
			if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING)
			{
				return Long.valueOf(modified(file1)).compareTo(Long.valueOf(modified(file2)));
			}
			return Long.valueOf(modified(file2)).compareTo(Long.valueOf(modified(file1)));
		}
		else if (this.sortKey == ToggleCodes.ToggleModes.SIZE)
		{
			if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING)
			{
				return Long.valueOf(size(file1)).compareTo(Long.valueOf(size(file2)));
			}
			return Long.valueOf(size(file2)).compareTo(Long.valueOf(size(file1)));
		}

		boolean folder1 = isFolder(file1);
		boolean folder2 = isFolder(file2);
		if (folder1 != folder2)
		{
			boolean firstBefore = (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING) ? folder1 : folder2;
			return firstBefore ? -1 : 1;
		}
		if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING)
		{
			return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
		}
		return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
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
