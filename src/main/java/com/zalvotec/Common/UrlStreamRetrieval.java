/*
 * Opens a fresh buffered stream on the address in url each time get is called.
 */
package com.zalvotec.Common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class UrlStreamRetrieval implements StreamRetrieval
	{
	public String url;

	@Override
	public InputStream get() throws IOException
		{
		// A malformed url, null included, fails here as MalformedURLException, which is an
		// IOException.
		return new BufferedInputStream(new URL(url).openStream());
		}
	}
