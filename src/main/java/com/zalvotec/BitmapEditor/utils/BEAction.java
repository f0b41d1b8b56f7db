package com.zalvotec.BitmapEditor.utils;

import com.zalvotec.BitmapEditor.BEDocument;

public class BEAction
	{
	@Deprecated
	protected BEDocument doc;

	/**
	 * Action setup callback: stores the document, then calls {@link #run()} and {@link #run(Object[])}.
	 */
	@Deprecated
	public void call(BEDocument doc, Object[] actionArgs)
		{
		// The document is stored first so both run overloads can read it; run() always runs before
		// run(actionArgs).
		this.doc = doc;
		run();
		run(actionArgs);
		}

	@Deprecated
	public void run(Object[] actionArgs)
		{
		}

	public void run()
		{

		}

	}
