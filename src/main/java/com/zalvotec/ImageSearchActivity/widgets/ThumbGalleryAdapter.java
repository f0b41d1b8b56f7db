/*
 * Shows items as gallery cells holding a thumbnail, an optional title and a selection overlay. The
 * setters for overlay, size, title visibility and padding call notifyDataSetChanged so that
 * visible cells rebind. getView reuses recycled cells, sizes the image and overlay to the thumb
 * size minus padding on both sides, and tags each cell with its item so the updateImage hook can
 * tell whether the cell still shows the same item. Item holds a load status together with the
 * drawable and bitmap set through setBitmap.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.helpers.SearchHelper;
import com.zalvotec.debug.D;
import com.zalvotec.widgets.SelectableArrayListAdapter;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.List;

public class ThumbGalleryAdapter<T extends ThumbGalleryAdapter.Item> extends SelectableArrayListAdapter<T>
{
	protected Size mThumbSize;
	protected boolean mShowItemTitle = true;
	protected int mThumbPadding = 0;
	protected int mItemOverlayRes;

	public ThumbGalleryAdapter(Context context)
	{
		super(context, R.layout.gallery_cell);
	}
	public ThumbGalleryAdapter(Context context, List<T> objects)
	{
		super(context, R.layout.gallery_cell, 0, objects);
	}

	public void setItemOverlayResource(int res)
	{
		mItemOverlayRes = res;
		this.notifyDataSetChanged();
	}
	public void setThumbSize(Size thumbSize)
	{
		mThumbSize = thumbSize;
		this.notifyDataSetChanged();
	}
	public Size getThumbSize()
	{
		return mThumbSize;
	}
	public void setShowItemTitle(boolean showItemTitle)
	{
		if (showItemTitle != mShowItemTitle)
		{
			mShowItemTitle = showItemTitle;
			this.notifyDataSetChanged();
		}
	}
	public void setThumbPadding(int padding)
	{
		if (padding != mThumbPadding)
		{
			mThumbPadding = padding;
			this.notifyDataSetChanged();
		}
	}
	public int getThumbPadding()
	{
		return mThumbPadding;
	}

	public boolean getShowItemTitle()
	{
		return mShowItemTitle;
	}

	@SuppressLint("InflateParams")
	@Override
	public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		ImageView image = null;
		TextView title = null;
		LinearLayout overlay = null;

		if(convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.gallery_cell, null);
			// Padding is set only when a cell is inflated, not when a recycled cell is bound
			// again.
			convertView.setPadding(mThumbPadding, mThumbPadding, mThumbPadding, mThumbPadding);
		}

		image = (ImageView) convertView.findViewById(R.id.image);
		title = (TextView) convertView.findViewById(R.id.title);
		overlay = (LinearLayout) convertView.findViewById(R.id.overlay);

		T item = getItem(position);
		// Compares against the tag from the previous bind; this must happen before setTag below
		// overwrites it.
		boolean isSameObject = convertView.getTag() == item;

		image.setImageDrawable(getItem(position).drawable);
		updateImage(convertView, isSameObject);

		if ((mThumbSize != null) &&
		    ((image.getLayoutParams() == null) || (image.getLayoutParams().width != mThumbSize.width ||
													image.getLayoutParams().height != mThumbSize.height)))
		{
			// Padding is taken off both sides, e.g. a 100x100 thumb with padding 4 gives a 92x92
			// image and overlay.
			int padding = 2 * mThumbPadding;
			image.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width - padding, mThumbSize.height - padding));
			overlay.setLayoutParams(new FrameLayout.LayoutParams(mThumbSize.width - padding, mThumbSize.height - padding));
		}

		title.setText(item.title);
		title.setVisibility(mShowItemTitle && item.title != null ? View.VISIBLE : View.GONE);
		// A resource id of 0 clears the overlay background on unselected cells.
		overlay.setBackgroundResource(isSelected(position) ? mItemOverlayRes : 0);

		convertView.setTag(item);

		return convertView;
	}
	// hook for subclasses, does nothing by default
	protected void updateImage(View convertView, boolean isSameObject)
	{
	}

	public static class Item implements Serializable
	{
		private static final long serialVersionUID = -2354062587815659014L;

		/**
		 * ERROR_OOM and ERROR_OTHER are the only statuses that count as errors.
		 */
		public enum Status { PENDING, LOADING, LOADED, ERROR_OOM, ERROR_OTHER;
			public static boolean isError(Status status)
			{
				return status == ERROR_OTHER || status == ERROR_OOM;
			}
		}
		public Status status = Status.PENDING; // prevent null
		/**
		 * Transient, so after deserialization both are null while status may still say LOADED.
		 */
		protected transient Drawable drawable;
		protected transient Bitmap bitmap;
		public String title;
		public Bitmap getBitmap()
		{
			return bitmap;
		}
		public Drawable getDrawable()
		{
			return drawable;
		}

		public Item()
		{
		}
		/**
		 * Copies the status, drawable and title but not the bitmap field.
		 */
		public Item(Item item)
		{
			this.status = item.status;
			this.drawable = item.drawable;
			this.title = item.title;
		}

		public void setStatus(Resources res, Status status)
		{
			// Error statuses get the cached bad_image bitmap; any other status passes a null
			// bitmap, which throws for LOADED.
			setBitmap(res, Status.isError(status) ? SearchHelper.loadResourceImageCached(res, R.drawable.bad_image) : null, status);
		}
		public void setBitmap(Resources res, Bitmap bitmap)
		{
			// A null bitmap is recorded as ERROR_OTHER.
			setBitmap(res, bitmap, bitmap != null ? Status.LOADED : Status.ERROR_OTHER);
		}
		public void setBitmap(Resources res, int drawableRes, Status status)
		{
			setBitmap(res, BitmapFactory.decodeResource(res, drawableRes), status);
		}
		public void setBitmap(Resources res, Bitmap bitmap, Status status)
		{
			if(Status.isError(status) || bitmap == null)
				D.printCallers();
			// LOADED must come with a bitmap; other statuses may pass null.
			if(bitmap == null && status == Status.LOADED)
				throw new InvalidParameterException("LOADED status must have a non-null Bitmap");
			Drawable drawable = (bitmap != null ? new BitmapDrawable(res, bitmap) : null);

			this.drawable = drawable;
			this.status = status;

			// With no bitmap, getBitmap returns the bad_image placeholder while getDrawable
			// returns null.
			if (bitmap != null)
				this.bitmap = bitmap;
			else
				this.bitmap = SearchHelper.loadResourceImageCached(res, R.drawable.bad_image);
		}
	}
}
