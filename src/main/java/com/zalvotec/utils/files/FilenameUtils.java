package com.zalvotec.utils.files;

/**
 * File name helpers that commons-io (org.apache.commons.io.FilenameUtils) does not have.
 */
public final class FilenameUtils
	{
	private static final int MAX_NAME_LENGTH = 200;

	/**
	 * Replaces path separators, characters that FAT/NTFS/ext file systems reject and control
	 * characters with '_', and cuts the result to a length every file system accepts.
	 */
	public static String toFileSystemSafeName(String name)
		{
		String safe = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]", "_");
		return safe.length() > MAX_NAME_LENGTH ? safe.substring(safe.length() - MAX_NAME_LENGTH) : safe;
		}
	}
