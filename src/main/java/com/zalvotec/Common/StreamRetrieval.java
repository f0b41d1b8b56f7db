/*
 * Implemented by FileStreamRetrieval and UrlStreamRetrieval; get throws IOException when the
 * source cannot be opened.
 */
package com.zalvotec.Common;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a new stream on the same data each time it is asked, so a decoder can read it twice.
 */
public interface StreamRetrieval
	{
	InputStream get() throws IOException;
	}
