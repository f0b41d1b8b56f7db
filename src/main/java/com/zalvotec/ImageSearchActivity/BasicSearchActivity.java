/*
 * Base for the gallery and search activity, generic over the application, content fragment, drawer
 * fragment and state types of ContentBaseActivity. Subclasses report whether the screen was
 * launched to pick an image and may override onImageOpen; the default ends the activity with the
 * picked image as its result.
 */
package com.zalvotec.ImageSearchActivity;

import android.content.Intent;
import android.net.Uri;

import com.solvelin.appsupport.activity.BaseActivityState;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseContentFragment;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.activity.ContentBaseActivity;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

/**
 * The image gallery/search screen; its content fragment is a BasicSearchFragment.
 */
public abstract class BasicSearchActivity<APP extends BaseApplication<?>, F extends BaseContentFragment<APP, ?>, DF extends BaseDrawerFragment<?>, AS extends BaseActivityState>
		extends ContentBaseActivity<APP, F, DF, AS>
{
	/** Whether the screen was started to pick an image for another screen. */
	public abstract boolean isSearchAction();

	/**
	 * Returns the picked image to the caller (the subclasses handle the other modes first): the result
	 * data is the image uri, readable by the caller.
	 */
	public void onImageOpen(Uri imageUri, SearchGalleryAdapter.Item item, int position)
	{
		// The uri goes in the intent's data, and the read-grant flag lets the calling app open it
		// without holding its own permission to that uri.
		Intent data = new Intent().setData(imageUri);
		data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		setResult(RESULT_OK, data);
		// finish hands control and the result back to the activity that started this one.
		finish();
	}
}
