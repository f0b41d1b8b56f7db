/*
 * An Error subtype, so it is unchecked, with only a serialization id.
 */
package com.zalvotec.BitmapEditor.exceptions;

public class BEDocumentRecycledError extends Error
{
	private static final long serialVersionUID = -7403334091313766198L;
}
