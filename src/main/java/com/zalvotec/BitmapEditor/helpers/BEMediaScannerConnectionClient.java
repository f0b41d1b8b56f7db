/*
 * Asks the Android media scanner to index one file, then runs a callback. scanFile stores the
 * path, MIME type and callback in fields and connects. onMediaScannerConnected starts the scan
 * from those fields, and onScanCompleted disconnects and runs the callback once the reported path
 * matches. Each scanFile call overwrites the fields, so a second call before completion replaces
 * the first request.
 */
package com.zalvotec.BitmapEditor.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zalvotec.debug.D;

public class BEMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection msConn;
    private String filename;
    private String mimeType;
    private Runnable onScanCompletedListener;

    public BEMediaScannerConnectionClient(Context ctx) {
        msConn = new MediaScannerConnection(ctx, this);
    }
    public void scanFile(String filename, Runnable onScanCompletedListener) {
        // A null MIME type leaves the type for the scanner to infer from the file extension.
        scanFile(filename, null, onScanCompletedListener);
    }
    public void scanFile(String filename, String mimeType, Runnable onScanCompletedListener) {
        this.filename = filename;
        this.mimeType = mimeType;
        this.onScanCompletedListener = onScanCompletedListener;
        msConn.connect();
    }
    //do scan after connect
    @Override
    public void onMediaScannerConnected() {
        msConn.scanFile(filename, mimeType);
    }
    //called when scan finished
    @Override
    public void onScanCompleted(String path, Uri uri) {
        D.w("path=" + path);
        // Exact string comparison: if the reported path differs in any way, the connection stays
        // open and the callback never runs.
        if (path.equals(filename)) {
            msConn.disconnect();
            if (onScanCompletedListener != null) {
                onScanCompletedListener.run();
            }
        }
    }
}
