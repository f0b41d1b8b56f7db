/*
 * Collects an image source for the editor from a share Intent, a Uri or a Bitmap, together with a
 * display title. The Uri-based constructors fill the title from the content resolver's display
 * name when no subject was given. The bitmap is read from the Uri only on the first
 * readImageScaledOptimizedSafe call and then cached.
 */
package com.solvelin.TextureEditor.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.zalvotec.helpers.Str;

import java.util.regex.Pattern;

public class ImageShare {
    // Scheme-prefixed or absolute path, without whitespace
    private static Pattern URI_PATTERN = Pattern.compile("^([a-z]+:|/)\\S+$");

    @NonNull
    private Context context;
    /**
     * Set from Intent data, from EXTRA_TEXT or directly; stays null for the Bitmap constructor.
     */
    @Nullable
    private Uri uri;
    @Nullable
    private String title;
    /**
     * Filled lazily from uri and reused by later reads.
     */
    @Nullable
    private Bitmap bitmap;

    public ImageShare(@NonNull Context context, @NonNull Intent targetIntent) {
        this.context = context;
        if(targetIntent.getData() != null && !Str.isWhitespace(targetIntent.getData().getPath()))
            uri = targetIntent.getData();
        String text = targetIntent.getStringExtra(Intent.EXTRA_TEXT);
        if(!Str.isEmpty(text) && uri == null && URI_PATTERN.matcher(text).matches()) {
            // Try to parse uri
            try { uri = Uri.parse(text); } catch (Throwable e) { }
        }
        String subject = targetIntent.getStringExtra(Intent.EXTRA_SUBJECT);
        if(!Str.isEmpty(subject))
            title = subject;
        _completeFromUri();
    }

    public ImageShare(@NonNull Context context, @NonNull Uri uri) {
        this.context = context;
        this.uri = uri;
        _completeFromUri();
    }

    @Deprecated
    public ImageShare(@NonNull Context context, @NonNull Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    @NonNull
    public Bitmap readImageScaledOptimizedSafe() {
        if(bitmap == null) {
            // Reached when neither a bitmap nor a uri exists, for example an Intent whose data and
            // text both held no usable location.
            if (uri == null)
                throw new IllegalStateException("No uri found to read image from");
            bitmap = EditorHelper.readImageScaledOptimizedSafe(context, uri);
        }
        return bitmap;
    }

    @Nullable
    public Uri getFile() {
        return uri;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    private void _completeFromUri() {
        if(uri != null && title == null) {
            title = DocumentHelper.getContentResolverUriDisplayName(context, uri);
            // The greedy match strips up to the last "_2f", so a_2fb_2fpic.png becomes pic.png; a
            // name without it is kept unchanged.
            if(title != null)
                title = title.replaceFirst("^.*_2f", "");
        }
    }
}
