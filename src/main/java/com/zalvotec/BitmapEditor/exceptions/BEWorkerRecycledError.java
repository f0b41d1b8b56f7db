/*
 * An Error subtype, so it is unchecked, with only a serialization id.
 */
package com.zalvotec.BitmapEditor.exceptions;

public class BEWorkerRecycledError extends Error
{
	private static final long serialVersionUID = -4119007978723671873L;
}
