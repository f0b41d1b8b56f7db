/*
 * Single static helper that turns any text into a usable file name.
 */
package com.zalvotec.utils.files;

/**
 * File name helpers that commons-io (org.apache.commons.io.FilenameUtils) does not have.
 */
public final class FilenameUtils
	{
	/**
	 * The limit counts UTF-8 bytes, not chars.
	 */
	private static final int MAX_NAME_LENGTH = 200;

	/**
	 * Replaces path separators, characters that FAT/NTFS/ext file systems reject and control
	 * characters with '_', and cuts the result to a length every file system accepts.
	 */
	public static String toFileSystemSafeName(String name)
		{
		// One regex pass handles backslash, slash, the reserved punctuation, the control chars
		// 0x00 to 0x1F and DEL.
		String safe = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1F\\x7F]", "_");
		int bytes = 0;
		int start = safe.length();
		// Counts from the end, so the tail of a long name, which holds its extension, is kept and
		// the start is dropped. With 210 ASCII chars, the last 200 are kept.
		while (start > 0)
			{
			int cp = safe.codePointBefore(start);
			int len = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
			if (bytes + len > MAX_NAME_LENGTH)
				break;
			bytes += len;
			// A character outside the BMP is read as one 4-byte code point and steps back two
			// chars, so a surrogate pair is never split.
			start -= Character.charCount(cp);
			}
		return safe.substring(start);
		}
	}
