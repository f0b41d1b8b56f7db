/*
 * An Error subtype, so it is unchecked, with only a serialization id.
 */
package com.zalvotec.BitmapEditor.exceptions;

public class BEFragmentRecycledError extends Error
{
	private static final long serialVersionUID = -2745032865897528190L;
}
