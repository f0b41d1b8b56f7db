/*
 * Opens a new buffered stream on filepath at each get call; filepath must be set first, and each
 * returned stream is the caller's to close.
 */
package com.zalvotec.Common;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStreamRetrieval implements StreamRetrieval
	{
	public String filepath;

	@Override
	public InputStream get() throws IOException
		{
		return new BufferedInputStream(new FileInputStream(filepath));
		}
	}
