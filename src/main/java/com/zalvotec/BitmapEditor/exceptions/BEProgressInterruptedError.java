/*
 * An Error subtype, so it is unchecked, with only a serialization id.
 */
package com.zalvotec.BitmapEditor.exceptions;

public class BEProgressInterruptedError extends Error
{

	private static final long serialVersionUID = -2726606062442821630L;
}
