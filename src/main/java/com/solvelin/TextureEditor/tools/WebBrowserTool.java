/*
 * Lets the user type an image address into an embedded browser bar shown over the editor tabs,
 * then downloads that address and adds the picture as a new image layer. onCreate inflates the
 * browser view and fills the bar with the query given to the constructor, and _recreateBottomView
 * puts an instruction panel into the bottom container. When the tool is concluded with accept,
 * conclude checks the bar text first: a rejected address opens a warning dialog and keeps the tool
 * open, while an accepted one reaches onConclusion. onConclusion downloads on a worker thread,
 * decodes the file, optionally scales it to the canvas and closes the tool. onDestroy removes the
 * views the tool added.
 */
package com.solvelin.TextureEditor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.solvelin.TextureEditor.R;
import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.dialogs.DialogWarningFragment;
import com.solvelin.TextureEditor.documents.layers.abstracts.Layer;
import com.solvelin.TextureEditor.helpers.BitmapHelper;
import com.solvelin.TextureEditor.helpers.DrawerHelper;
import com.solvelin.TextureEditor.helpers.EditorHelper;
import com.solvelin.TextureEditor.helpers.GeneralHelper;
import com.solvelin.TextureEditor.tools.abstracts.Tool;
import com.solvelin.TextureEditor.utils.ImageShare;
import com.solvelin.appsupport.components.actionbar.ActionModeCompat;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.components.bebrowser.BeBrowser;

import java.util.regex.Pattern;

public class WebBrowserTool extends Tool<Layer, Tool.Info<Layer>>
{
    private static final long serialVersionUID = -2178945612396964510L;

    /**
     * The three view fields are transient, so they are not serialized with the tool; onCreate and
     * _recreateBottomView assign them, while searchQuery and resizeImageToCanvasSize are
     * serialized.
     */
    private transient LinearLayout mBrowserViewRoot;
    private transient BeBrowser mBeBrowser;
    /**
     * Stays null when the no-argument constructor is used, and is passed to the bar unchanged.
     */
    private String searchQuery;
    /**
     * When true, the downloaded bitmap is scaled to the document's canvas width and height before
     * it becomes a layer.
     */
    private boolean resizeImageToCanvasSize = false;
    private transient LinearLayout mInternalLinearLayout;


    public static final Info<Layer> getNewInfo()
    {
        return new Info<Layer>(R.string.t_Web, R.drawable.ic_web_black_24dp, "Browser", "main menu")
        {
            private static final long serialVersionUID = -2135945612396964510L;

            @Override @NonNull
            public Tool createTool(@Nullable Layer layer)
            {
                // The layer argument is ignored, and the no-argument constructor leaves
                // searchQuery null and resizing off.
                return new WebBrowserTool();
            }
        };
    }

    public WebBrowserTool()
    {
        super(WebBrowserTool.getNewInfo());
    }

    /**
     * Used to open the browser with the bar already filled, for example with an address, and to
     * choose whether the result is fitted to the canvas.
     */
    public WebBrowserTool(String searchQuery, boolean resizeImageToCanvasSize)
    {
        super(WebBrowserTool.getNewInfo());
        this.searchQuery = searchQuery;
        this.resizeImageToCanvasSize = resizeImageToCanvasSize;
    }

    @Override
    public void onCreate(@NonNull CreateReason reason)
    {
        super.onCreate(reason);
        // Must run before the next call, because _initBrowserView is what assigns mBeBrowser.
        _initBrowserView();
        _searchImageFromThisUrl(searchQuery);
    }

    private void _searchImageFromThisUrl(String searchQuery)
    {
        // The text set here is what conclude and the download later read back as the image
        // address.
        mBeBrowser.setText(searchQuery);
    }

    private void _initBrowserView()
    {
        TEEditorActivity editor = TEApplication.getEditor();

        /**
         * INFLATE WEB BROWSER VIEW
         */
        LayoutInflater.from(editor).inflate(R.layout.tool_browser, TEApplication.getEditor().getTabsHolder());
        // inflate with a non-null root attaches the layout to the tabs holder, so the new views
        // are looked up through the activity by id rather than from a returned view.
        mBrowserViewRoot = (LinearLayout) editor.findViewById(R.id.browser);
        mBeBrowser = (BeBrowser) editor.findViewById(R.id.browser_bb);

        mBrowserViewRoot.setVisibility(View.VISIBLE);


        ActionModeCompat amc = new ActionModeCompat(TEApplication.getEditor());
        mBeBrowser.setActionModeCompat(amc, false);
    }

    @Override
    public void onDestroy(@NonNull DestroyReason reason)
    {
        // Both the browser and its root are removed from the tabs holder that _initBrowserView
        // inflated them into.
        TEApplication.getEditor().getTabsHolder().removeView(mBeBrowser);
        TEApplication.getEditor().getTabsHolder().removeView(mBrowserViewRoot);
        // The bottom panel exists only once _recreateBottomView has run, hence the null check.
        if (mInternalLinearLayout != null)
            TEApplication.getEditor().getBottomContainer().removeView(mInternalLinearLayout);
        super.onDestroy(reason);
    }

    @Override
    protected void _recreateBottomView()
    {
        TEEditorActivity editor = TEApplication.getEditor();
        mInternalLinearLayout = new LinearLayout(editor);
        mInternalLinearLayout.setBackgroundColor(Color.WHITE);
        mInternalLinearLayout.setGravity(Gravity.CENTER);
        // A clickable panel consumes the touches on it, so they do not reach views underneath.
        mInternalLinearLayout.setClickable(true);
        TextView tv = new TextView(editor);
        tv.setText(getString(R.string.t_WebBrowser_instructions));
        mInternalLinearLayout.addView(tv);
        // The panel fills the bottom container and holds only the instruction text.
        editor.getBottomContainer().addView(mInternalLinearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void conclude(boolean accept)
    {
        // The keyboard is hidden on both accept and cancel.
        AH.hideKeyboard(TEApplication.getEditor(), mBeBrowser);
        // Only an accepted conclusion is validated; on a bad address super.conclude is not called,
        // so the tool stays open for the user to correct the bar.
        if (accept && isBadUrl())
            _showBadUrlErrorDialog();
        else
            super.conclude(accept);
    }


    /**
     * Validates the URL the user entered in the browser bar.
     * @return true if the URL is empty, malformed or not an image, false if the URL is good
     */
    private boolean isBadUrl()
    {
        // The checks run in order and the first one that fails marks the address as bad.
        if (_isUrlEmpty())
        {
            return true;
        }
        else if (!_isUrlValid())
        {
            return true;
        }
        else if (!_isUrlImage())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean _isUrlEmpty()
    {
        String urlBar = mBeBrowser.getText();

        if (urlBar == null || urlBar.equals("") || urlBar.equals("http://"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private boolean _isUrlValid()
    {
        final Pattern URL_PATTERN = Patterns.WEB_URL;
        // matches() requires the whole text to be an address, so "example.com/a.png" passes but
        // "see example.com" fails.
        return URL_PATTERN.matcher(mBeBrowser.getText()).matches();
    }

    /**
     * The image content is not checked; every URL is accepted.
     * @return always true
     */
    private boolean _isUrlImage()
    {
        return true;
    }


    private void _showBadUrlErrorDialog()
    {
        // The message is the invalid-address text and a help line, separated by a blank line.
        String errorMessage =
                getString(R.string.t_WebBrowser_alert_invalid_address)
                        + "\n\n"
                        + getString(R.string.t_WebBrowser_alert_help_google);

        _showDialogFragment(errorMessage);


    }

    private void _showDialogFragment(String errorMessage)
    {
        FragmentTransaction ft = TEApplication.getEditor().getSupportFragmentManager().beginTransaction();

        // Each call starts a new transaction and shows the warning with no tag.
        DialogWarningFragment.newInstance(errorMessage).show(ft, null);
    }


    @Override
    public void onConclusion(boolean success)
    {
        // On cancel nothing is downloaded.
        if (!success)
            return;

        downloadImageAndCloseBrowser();
    }


    private void downloadImageAndCloseBrowser()
    {
        // The bar text is read on the UI thread, where view access belongs, and then only the
        // string is handed to the worker thread.
        TEApplication.getEditor().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final String imageUrl = mBeBrowser.getText();
                TEApplication.getEditor().runOnNewThreadHandled("imageDownloadThread", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The download goes to a temporary ".jpg" path, which is then opened
                        // through the content resolver.
                        Uri downloadPath = DrawerHelper.createTemporaryFilePath("download", "jpg");
                        GeneralHelper.downloadFile(TEApplication.getEditor(), imageUrl, downloadPath);

                        Bitmap bitmap = null;
                        try
                        {
                            // Any throwable while opening or decoding is caught and printed,
                            // leaving bitmap null so the error branch runs.
                            bitmap = BitmapFactory.decodeStream(TEApplication.getEditor().getContentResolver().openInputStream(downloadPath), null, null);
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }

                        if (bitmap == null)
                        {
                            // On failure the user sees a toast and the tool is not closed.
                            TEApplication.getEditor().toast(getString(R.string.t_WebBrowser_download_error));
                        }
                        else
                        {
                            Bitmap finalBitmap;
                            if (resizeImageToCanvasSize)
                                finalBitmap = BitmapHelper.resizedBitmap(bitmap, getDocument().getCanvasWidth(), getDocument().getCanvasHeight(), false);
                            else
                                finalBitmap = bitmap;

                            // The image layer is added and the tool closed from the worker thread.
                            EditorHelper.addNewImageLayerAndRefreshAsync(getTab(), new ImageShare(TEApplication.getEditor(), finalBitmap));
                            WebBrowserTool.this.close();
                        }
                    }
                });
            }
        });
    }

}
