/*
 * Builds the navigation drawer: menu items, a rotating tip, an image-size optimisation checkbox
 * bound to the application setting, and a strip of recent photo thumbnails. Thumbnails come from
 * one MediaStore query run after storage permission is granted; each matching file is decoded
 * downscaled on an AsyncTask and added as a button on the UI thread. Every drawer selection is
 * reported through TEA.sendDrawerEvent.
 */
package com.solvelin.TextureEditor.activities;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.search.TESearchFragment;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.utils.TEA;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.WH;
import com.solvelin.appsupport.runnables.CompletionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class TEDrawerFragment<ACT extends BaseActivity<TEApplication, ?, ?>> extends BaseDrawerFragment<ACT> {
    private LinearLayout drawerGallery;
    private CheckBox settingsOptimize;

    /**
     * Tip texts from R.array.t_did_you_know_options; didYouKnowPos indexes them and always stays
     * within the array after _incrementDidYouKnowPos.
     */
    private String[] didYouKnowOptions;
    private int didYouKnowPos;
    private TextView didyouknowContent;

    private Button actionDrawerDonate;
    private Button actionDrawerNoAds;

    private TESearchFragment searchFrag;
    /**
     * Set on the first gallery load so later updates only reshow the strip instead of querying and
     * adding duplicate buttons.
     */
    private boolean galleryInitialised = false;
    private ArrayList<Button> splashRecent = new ArrayList<>();

    @Override
    public int getFragmentLayoutId() {
        return R.layout.drawer;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragRootLayout is only read after the super call.
        super.onCreateView(inflater, container, savedInstanceState);

        initSelfAd();

        settingsOptimize = (CheckBox) fragRootLayout.findViewById(R.id.settings_optimize);
        drawerGallery = (LinearLayout) fragRootLayout.findViewById(R.id.drawer_gallery);

        didyouknowContent = (TextView) fragRootLayout.findViewById(R.id.didyouknow_content);
        // The tip section is optional; layouts without the text view skip it, which leaves
        // didYouKnowOptions null.
        if(didyouknowContent != null) {
            didYouKnowOptions = getResources().getStringArray(R.array.t_did_you_know_options);
            // Random start in [0, length); the call with 0 below only displays that entry.
            this.didYouKnowPos = (int) Math.floor(Math.random() * didYouKnowOptions.length);
            _incrementDidYouKnowPos(0);
            fragRootLayout.<Button>findViewById(R.id.didyouknow_prev)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            _incrementDidYouKnowPos(-1);
                            logDrawerSelected("didyouknow prev");
                        }
                    });
            fragRootLayout.<Button>findViewById(R.id.didyouknow_next)
                    .setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            _incrementDidYouKnowPos(1);
                            logDrawerSelected("didyouknow next");
                        }
                    });
        }

        updateDrawer();
        _initDrawer(fragRootLayout);

        return fragRootLayout;
    }

    protected void initSelfAd() {
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Both here and in onResume the checkbox is reloaded from the application so it reflects
        // changes made elsewhere; the listener writes each toggle straight back.
        settingsOptimize.setChecked(activity.app.getOptimizeImageSize());
        settingsOptimize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.app.setOptimizeImageSize(b);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();

        settingsOptimize.setChecked(activity.app.getOptimizeImageSize());
    }

    @Override
    protected boolean canOpenDrawerOnAppStart() {
        // The drawer auto-opens only on a standard launch that carries no file path, and then only
        // if the base class also allows it.
        if(!AH.appStartedStandard(activity))
            return false;
        if(AH.getIntentFilePath(activity.getIntent()) != null)
            return false;

        return super.canOpenDrawerOnAppStart();
    }

    public void updateDrawer() {
        // Layouts without the gallery container skip the media query and the permission request
        // entirely.
        if(drawerGallery != null) {
            updateGallery2();
        }
    }

    protected void updateGallery2() {
        // The gallery is built only in onSuccess, i.e. once read/write storage permission is
        // available.
        GeneralHelper.runWithReadWriteExternalPermissions(new CompletionListener() {
            @Override
            protected void onSuccess() {
                updateGallerySync();
            }
        });
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void updateGallerySync() {
        // Each call makes the strip visible; only the first call below goes on to query.
        this.drawerGallery.setVisibility(View.VISIBLE);
        if(this.galleryInitialised)
            return;

        this.galleryInitialised = true;

        // Thumbnail button size, 60x50 dp converted to pixels.
        int wpx = activity.px(60), hpx = activity.px(50);

        String selection = null;
        // On API 16 and up, only images at least as wide and as tall as the device screen are
        // listed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Size dsize = AH.getDeviceSize(activity);
            selection = MediaStore.Images.Media.WIDTH + ">=" + dsize.width + " and " + MediaStore.Images.Media.HEIGHT + ">=" + dsize.height;
        }
        // Newest photos first by DATE_TAKEN, so the first matches are the most recent.
        Cursor c = activity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_TAKEN
                }, selection, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
        int shown = 0;
        // shown counts loads started, not thumbnails finished; with zero starts the strip is
        // hidden.
        if (c != null && c.moveToFirst()) {
            // at most this many thumbnails are shown
            int n = 5;
            do {
                String filePathColumn = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
                if (filePathColumn != null) {
                    File file = new File(filePathColumn);
                    // Rows must point to an existing file named with an image extension, matched
                    // case-insensitively, e.g. "IMG.JPEG" passes, "clip.mp4" does not.
                    if (file.isFile() && file.exists()
                            && Pattern.matches(".*\\.(?i:png|jpe?g|webp|gif|bmp)", file.getName())) {
                        asyncLoadGalleryThumb(file.getAbsolutePath(), file.getName(), wpx, hpx);
                        if (++shown >= n)
                            break;
                    }
                }
            }
            while (c.moveToNext());
        }
        if (shown == 0)
            drawerGallery.setVisibility(View.GONE);
    }
    /**
     * Arguments travel through the varargs as Objects: the background step decodes the file and
     * passes path, name and size along unchanged, then onPostExecute adds the button on the UI
     * thread.
     */
    protected void asyncLoadGalleryThumb(String bmpPath, String bmpName, int wpx, int hpx) {
        new AsyncTask<Object, Void, Object[]>() {
            @Override
            protected Object[] doInBackground(Object... o) {
                Bitmap bmp = loadBitmapScaled((String) o[0], 100, 100, "gallery");
                return new Object[] {bmp, o[0], o[1], o[2], o[3]};
            }
            @Override
            protected void onPostExecute(Object[] o) {
                loadGalleryThumb((Bitmap) o[0], (String) o[1], (String) o[2], (Integer) o[3], (Integer) o[4]);
            }
        }.execute(bmpPath, bmpName, wpx, hpx);
    }
    void loadGalleryThumb(Bitmap bmp, final String path, String name, int wpx, int hpx) {
        // The task can finish after the fragment is detached; then the thumbnail is dropped.
        if(!isAdded() || activity == null)
            return;
        Button b = new Button(activity);
		WH.setBackground(b, new BitmapDrawable(getResources(), bmp));
        // The tag keeps the file path on the button; the click handler logs the button's index
        // within the strip.
        b.setTag(path);
        this.drawerGallery.addView(b);
        AH.setWHinPx(b, wpx, hpx);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				closeDrawer();

                ViewGroup ll = (ViewGroup) v.getParent();
                int pos = ll.indexOfChild(v);

                logDrawerSelected("click gallery item " + pos);
            }
        });
    }
    /**
     * Two-pass decode: the first pass reads only the dimensions, the second decodes with a sample
     * size from the smaller of the two ratios. Example: a 1000x800 image with a 100x100 limit
     * gives ratios 10 and 8, so inSampleSize is 8, keeping both sides at or above the limit. Any
     * failure is handed to the activity and null is returned.
     */
    Bitmap loadBitmapScaled(String path, int maxWidthPx, int maxHeightPx, String profilerName) {
        try {
            Bitmap bmp;
            {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                float scale1 = opts.outWidth / (float) maxWidthPx;
                float scale2 = opts.outHeight / (float) maxHeightPx;
                opts.inSampleSize = (int) Math.floor(Math.min(scale1, scale2));
                opts.inJustDecodeBounds = false;
                bmp = BitmapFactory.decodeFile(path, opts);
            }

            return bmp;
        } catch (Throwable e) {
            activity.handleException(e, false);
            return null;
        }

    }

    @Override
    public void logDrawerSelected(final String where) {
        TEA.sendDrawerEvent(where);
    }

    protected void _incrementDidYouKnowPos(int value) {
        // Wraps in both directions: with 3 tips, 2+1 becomes 0 and 0-1 becomes 2.
        this.didYouKnowPos += value;
        if(this.didYouKnowPos >= this.didYouKnowOptions.length)
            this.didYouKnowPos = 0;
        if(this.didYouKnowPos < 0)
            this.didYouKnowPos = this.didYouKnowOptions.length - 1;
        this.didyouknowContent.setText(didYouKnowOptions[didYouKnowPos]);
    }
    void _initDrawer(View rootView) {
        listenItem(R.id.action_drawer_browser);
        listenItem(R.id.action_drawer_open);
        listenItem(R.id.action_drawer_just_draw);
        listenItem(R.id.action_drawer_new);
        listenItem(R.id.action_drawer_camera);
        // The wallpaper item is enabled only when the can_set_wallpaper string resource equals
        // "true"; otherwise it is hidden.
        if(getResources().getString(R.string.can_set_wallpaper).equals("true")) {
            listenItem(R.id.action_drawer_wallpaper);
        } else {
            rootView.findViewById(R.id.action_drawer_wallpaper).setVisibility(View.GONE);
        }

        listenItem(R.id.actionSettings);
    }
}
