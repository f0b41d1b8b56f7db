/*
 * Gathers static helpers for Android file and stream I/O: reading files, URLs and content URIs
 * into byte arrays or strings, writing to content URIs, creating and copying files, and asking for
 * storage permissions through BaseActivity. The byte-array readers all end in the four-argument
 * getByteArrayFromInputStream, which grows one buffer until EOF or a requested length.
 * getStringFromFile and getStringFromStream then pass those bytes with an encoding to
 * AR.getString. The content-URI writers open a stream or descriptor, let the caller or a fixed
 * string fill it, and close it. PostConnection sends one POST body in its constructor and holds
 * the response stream until close is called.
 */
package com.solvelin.appsupport.helper;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public class IS
{
    /**
     * Mode passed to openFileDescriptor by writeToUri; it is not final, so any caller can change
     * it for every later write.
     */
    public static String WRITE_MODE = "rwt"; // write + truncate file
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Parses the whole stream as JSON into cls with a new Gson. Any failure, malformed JSON
     * included, is printed and gives null instead of being thrown. Closing the reader in finally
     * also closes the wrapped stream.
     */
    public static <T> T getJsonObject(InputStream is, Class<T> cls)
    {
        InputStreamReader in = null;
        try
        {
            in = new InputStreamReader(is);
            return new Gson().fromJson(in, cls);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            //closing the input stream
            try
            {
                if(in != null)
                    in.close();
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }


    // PERMISSIONS
    public static void requestStoragePermissionAndRun(final BaseActivity a, Runnable onPermissionGrantedRunnable)
    {
        // Asks for the read and write storage permissions together; the runnable runs only when
        // the listener reports result true, otherwise a toast is shown.
        a.runWithPermissions(new String[]{PERMISSION_READ_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL_STORAGE}, new BaseActivity.OnPermissionsGrantedListener(){
            @Override
            public void onPermissionsGranted(boolean result, int[] grantResults)
            {
                if(result)
                    onPermissionGrantedRunnable.run();
                else
                    a.toast("Permission denied");
            }
        });
    }
    /**
     * Same flow as requestStoragePermissionAndRun, but for the single write permission through
     * runWithPermission.
     */
    public static void requestWriteStoragePermissionAndRun(final BaseActivity a, Runnable onPermissionGrantedRunnable)
    {
        a.runWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener()
        {
            @Override
            public void onPermissionsGranted(boolean result, int[] grantResults)
            {
                if(result)
                    onPermissionGrantedRunnable.run();
                else
                    a.toast("Permission denied");
            }
        });
    }
    /**
     * Same flow as requestStoragePermissionAndRun, but for the single read permission.
     */
    public static void requestReadStoragePermissionAndRun(final BaseActivity a, Runnable onPermissionGrantedRunnable)
    {
        a.runWithPermission(PERMISSION_READ_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener()
        {
            @Override
            public void onPermissionsGranted(boolean result, int[] grantResults)
            {
                if(result)
                    onPermissionGrantedRunnable.run();
                else
                    a.toast("Permission denied");
            }
        });
    }


    /**
     * Create (if missing) the file @p pFileName inside the directory @p pDirPath
     */
    public static File generateFile(String pDirPath, String pFileName) throws IOException
    {
        // Delegates to the File overload, so missing parent directories are created as well and a
        // failure at either step throws IOException.
        return generateFile(new File(pDirPath), pFileName);
    }

    public static DocumentFile generateFile(DocumentFile pDir, String aFileName, String mimeType)
    {
        return generateFile(pDir, aFileName, true, mimeType);
    }
    /**
     * Returns an existing match from findFile unchanged. Otherwise it returns null when
     * pCreateIfNeeded is false, or asks the directory to create the file with mimeType. A failed
     * create is only logged, so callers can get null even when creation was requested. A missing
     * directory throws Error instead of being created.
     */
    public static DocumentFile generateFile(DocumentFile pDir, String aFileName, boolean pCreateIfNeeded, String mimeType)
    {
        if (!pDir.exists())
            throw new Error("Could not create dir=" + pDir);

        DocumentFile f = pDir.findFile(aFileName);
        if (f == null || !f.exists())
        {
            if (!pCreateIfNeeded)
                return null;

            f = pDir.createFile(mimeType, aFileName);

            if (f == null)
                D.e("ERROR: Could not create file=" + f);
        }
        return f;
    }
    /**
     * mkdirs and createNewFile run only when the target is absent, so an existing file comes back
     * as it is, with its content untouched.
     */
    public static File generateFile(File pDir, String aFileName) throws IOException
    {
        if (!pDir.exists() && !pDir.mkdirs())
            throw new IOException("Could not create dir=" + pDir);

        File f = new File(pDir, aFileName);
        if (!f.exists() && !f.createNewFile())
            throw new IOException("Could not create file=" + f);

        return f;
    }

    /**
     * Write @p aContent to @p iBackupUri and report the result to @p pOnSucces or @p pOnFailure
     */
    public static void exportToFileHavingPermission(Context a, Uri iBackupUri, String aContent, Runnable1<String> pOnSucces, Runnable1<Throwable> pOnFailure)
    {
        // The Error for a null URI and any write failure are caught together, so both reach
        // pOnFailure; on success the callback receives the URI as a string.
        try
        {
            if (iBackupUri == null)
            {
                throw new Error("Invalid outputUri=" + iBackupUri);
            }

            OutputStream os = IS.getOutputStream(a, iBackupUri);

            // getBytes encodes with the platform default charset.
            os.write((aContent).getBytes());
            os.close();

            pOnSucces.run(iBackupUri.toString());
        }
        catch (Throwable e)
        {
            e.printStackTrace();

            pOnFailure.run(e);
        }
    }



    /**
     * Create a new file named @p pPrefix + current date + @p aExtension, with a number added if not unique
     */
    public static File createNewAutoExportFile(File pDir, String pPrefix, String aExtension) throws IOException
    {
        // The mkdirs result is ignored; if the directory still does not exist, createNewFile below
        // throws IOException.
        if (!pDir.exists())
            //noinspection ResultOfMethodCallIgnored
            pDir.mkdirs();

        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        File file = new File(pDir, pPrefix + date + aExtension);
        // Suffixes start at 2, so with prefix backup-, date d and extension .json the names tried
        // are backup-d.json, then backup-d (2).json, backup-d (3).json, and so on until one is
        // free.
        int i = 2;
        while (file.exists())
            file = new File(pDir, pPrefix + date + " (" + i++ + ")" + aExtension);

        // Creates the empty file so the chosen name exists on disk when it is returned.
        file.createNewFile();
        return file;
    }

    /**
     * Get byte array of localFile by specific path
     */
    public static byte[] getByteArrayFromLocalFile(String path) throws IOException
    {
        // Reads the whole file until EOF through the unbounded getByteArrayFromInputStream.
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        byte[] byteArray = getByteArrayFromInputStream(fis);
        fis.close();

        return byteArray;
    }
    public static String getStringFromFile(String aPath) throws IOException
    {
        return getStringFromFile(aPath, "UTF-8");
    }
    public static String getStringFromFile(String pPath, String encoding) throws IOException
    {
        // The bytes come from getStream, so pPath may also be a non-file URL; the decoding is left
        // to AR.getString.
        return AR.getString(getByteArrayFromFile(pPath), encoding);
    }
    public static byte[] getByteArrayFromFile(String pPath) throws IOException
    {
        return getByteArrayFromFile(pPath, null);
    }
    public static String getStringFromStream(InputStream pInputStream) throws IOException
    {
        return getStringFromStream(pInputStream, "UTF-8");
    }
    public static String getStringFromStream(InputStream pStream, String encoding) throws IOException
    {
        // A null encoding falls back to UTF-8.
        return AR.getString(getByteArrayFromInputStream(pStream), encoding != null ? encoding : "UTF-8");
    }

    /**
     * Convert a file to byte array.
     *
     * @param pPath                 the path of the file
     * @param iProgressRunnable callback receiving (buffer, bytesRead); returning false stops further callbacks
     *
     * @return byte array of the file
     */
    public static byte[] getByteArrayFromFile(String pPath, Function2<Boolean, byte[], Integer> iProgressRunnable) throws IOException
    {
        // Opens pPath with getStream and reads to EOF; finally closes the stream even when the
        // read or the progress callback throws.
        InputStream in = null;
        try
        {
            in = getStream(pPath);
            return getByteArrayFromInputStream(in, iProgressRunnable);
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }
    public static byte[] getByteArrayFromInputStream(InputStream pInputStream) throws IOException
    {
        return getByteArrayFromInputStream(pInputStream, null);
    }
    public static byte[] getByteArrayFromContentUri(Uri pUri, Context c, Function2<Boolean, byte[], Integer> aProgressRunnable) throws IOException
    {
        // Wraps the resolver stream in a BufferedInputStream and reads it to EOF. A null stream
        // becomes an Error. Both streams are closed in finally, the wrapper first.
        InputStream is = null;
        BufferedInputStream bis = null;

        try
        {
            is = getInputStream(c, pUri);
            if (is == null)
                throw new Error("Can not open stream for reading");

            bis = new BufferedInputStream(is);

            return getByteArrayFromInputStream(bis, aProgressRunnable);
        }
        finally
        {
            if (bis != null)
                bis.close();

            if (is != null)
                is.close();
        }
    }


    public static InputStream getInputStream(Context c, Uri pUri) throws IOException
    {
        return c.getContentResolver().openInputStream(pUri);
    }

    public static OutputStream getOutputStream(Context c, Uri pUri) throws IOException
    {
        return c.getContentResolver().openOutputStream(pUri);
    }

    public static byte[] getByteArrayFromInputStream(InputStream pInputStream, Function2<Boolean, byte[], Integer> pProgressRunnable) throws IOException
    {
        // -1 asks for a read until EOF. The true pThrowOnEOF then has no effect, because EOF is
        // the expected end of an unbounded read.
        return getByteArrayFromInputStream(pInputStream, -1, true, pProgressRunnable);
    }
    public static byte[] getByteArrayFromInputStream(InputStream in, int pReadLength, boolean pThrowOnEOF) throws IOException
    {
        return getByteArrayFromInputStream(in, pReadLength, pThrowOnEOF, null);
    }
    public static int getFreeMemoryInt()
    {
        // Free heap of the runtime, capped at Integer.MAX_VALUE so the cast to int cannot wrap
        // around.
        return (int) Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE);
    }

    /**
     * Upper bound for an unbounded read, kept 8 below Integer.MAX_VALUE; it also marks that the
     * caller passed -1.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * Convert a InputStream to byte array.
     *
     * @param in the inputStream
     * @param pReadLength number of bytes to read, or -1 to read until EOF
     *
     * @return byte array with the read bytes
     */
    public static byte[] getByteArrayFromInputStream(InputStream in,
                                                     int pReadLength,
                                                     boolean pThrowOnEOF,
                                                     Function2<Boolean, byte[], Integer> aProgressRunnable) throws IOException
    {
        int capacity = 0;
        byte[] buf = new byte[0];
        int nread = 0;
        int n;

        // -1 is replaced by MAX_ARRAY_SIZE, so the EOF branch can tell an unbounded read from a
        // fixed-length one.
        if (pReadLength == -1)
            pReadLength = MAX_ARRAY_SIZE;

        while (nread < pReadLength)
        {
            // When the buffer is full it grows by the rest of the request, but at most by its
            // current length plus free heap. Example: reading 1000 bytes with 4096 free starts
            // from a 0-length buffer, so capacity = min(1000, 0 + 4096) = 1000 and buf becomes
            // 1000 bytes. An unbounded read gets a buffer the size of free heap on its first pass.
            if (nread >= buf.length)
            {
                int freeMemSize = getFreeMemoryInt();
                capacity = Math.min(pReadLength - nread, buf.length + freeMemSize);

                if (buf.length < nread + capacity)
                {
                    buf = Arrays.copyOf(buf, nread + capacity);
                }
            }
            else
            {
                // The buffer still has room, so the next read fills only the remaining slots.
                capacity = buf.length - nread;
            }

            // A read may return fewer bytes than capacity; the loop repeats until nread reaches
            // pReadLength or EOF.
            n = in.read(buf, nread, capacity);
            if (n != -1)
            {
                nread += n;

                // The callback sees the whole buffer and the total read so far. Once it returns
                // false it is dropped and never called again.
                if (aProgressRunnable != null)
                {
                    Boolean cont = aProgressRunnable.run(buf, nread);
                    if(!cont)
                        aProgressRunnable = null;
                }
            }
            else
            {
                // A fixed-length read that ends early throws, while an unbounded read treats EOF
                // as its normal end.
                if (pThrowOnEOF && pReadLength != MAX_ARRAY_SIZE)
                    throw new EOFException("Detected premature EOF");

                // Trims the buffer to exactly the bytes read; 4096 allocated with 1200 read gives
                // a 1200-byte array.
                if (buf.length != nread)
                {
                    buf = Arrays.copyOf(buf, nread);
                }
                break;
            }
        }

        // When the loop ends by reaching pReadLength, buf holds exactly pReadLength bytes, because
        // each growth was capped at pReadLength - nread.
        return buf;
    }

    public static InputStream getStream(String aPath) throws IOException
    {
        // Any path with a scheme separator other than file: is fetched with URL.getContent and
        // cast to InputStream; every other string is opened as a local file path.
        if (aPath.contains("://") && !aPath.startsWith("file:"))
        {
            return (InputStream) new URL(aPath).getContent();
        }
        else
        {
            return new FileInputStream(aPath);
        }
    }
    public static String convertStreamToString(InputStream is)
    {
        Scanner s = null;
        try
        {
            // \A matches only at the start of input, so the single token is the whole stream and
            // an empty stream gives an empty string. Closing the Scanner also closes is.
            s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
        finally
        {
            if (s != null)
                s.close();
        }
    }
    public static void copyStream(Context c, Uri iUri, Uri oUri) throws IOException
    {
        // Copies every byte from one content URI to another, then closes both streams.
        InputStream in = IS.getInputStream(c, iUri);
        OutputStream out = IS.getOutputStream(c, oUri);

        IS.copyStream(in, out);

        close(in);
        close(out);
    }
    public static void copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed
        // here.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
    public static File getFileCopy(Context pContext, Uri pUri, File pDestFile) throws IOException
    {
        String fileName = DocumentHelper.getContentResolverUriDisplayName(pContext, pUri);
        D.w("fileName=" + fileName);
        if (fileName == null)
            throw new IOException("Could not retrieve uri display name");

        // Only the last segment of the display name is kept, so a/../b.txt becomes b.txt and the
        // copy is a direct child of pDestFile.
        fileName = new File(fileName).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
            throw new IOException("Invalid uri display name");

        // generateFile creates the directory and the file when missing; an existing file with that
        // name is overwritten by the copy.
        File destFile = generateFile(pDestFile, fileName);

        InputStream in = IS.getInputStream(pContext, pUri);
        try
        {
            IS.copyStream(in, destFile);
        }
        finally
        {
            close(in);
        }

        return destFile;
    }

    public static File getTempFileCopy(Context c, InputStream in) throws IOException
    {
        // The cache name is fixed, so each call overwrites the previous temporary copy.
        File destFile = generateFile(c.getCacheDir(), "tmp_file");
        copyStream(in, destFile);
        return destFile;
    }
    public static void copyStream(InputStream in, File destFile) throws IOException
    {
        // FileOutputStream truncates destFile. The output is closed in finally, and in is left for
        // the caller to close.
        FileOutputStream out = new FileOutputStream(destFile);
        try
        {
            copyStream(in, out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Ignores null and swallows close failures after passing them to A.sendDebugEvent and printing
     * them, so it can run in finally blocks without hiding an earlier exception.
     */
    public static void close(@Nullable Closeable token)
    {
        if (token == null)
        {
            return;
        }

        try
        {
            token.close();
        }
        catch (Throwable pE)
        {
            A.sendDebugEvent("close() error", "e=" + D.getExceptionInfo(pE));
            pE.printStackTrace();
        }
    }

    /**
     * Overload for ParcelFileDescriptor with the same null and failure handling.
     */
    public static void close(@Nullable ParcelFileDescriptor token)
    {
        if (token == null)
        {
            return;
        }

        try
        {
            token.close();
        }
        catch (Throwable pE)
        {
            A.sendDebugEvent("close() error", "e=" + D.getExceptionInfo(pE));
            pE.printStackTrace();
        }
    }

    /**
     * Unchecked Error that writeToUri throws when the provider refuses the write; it keeps the
     * original exception as its cause.
     */
    public static class ReadOnlyError extends Error
    {
        public ReadOnlyError(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * The type parameter is named FileOutputStream, so run spells out java.io.FileOutputStream to
     * mean the real stream class; the type argument has no effect on run.
     */
    public interface FileOutputRunnable<FileOutputStream>
    {
        void run(java.io.FileOutputStream pStream) throws IOException;
    }

    /**
     * Writes content in platform-default bytes. A null content still opens the URI in WRITE_MODE,
     * which with the default rwt leaves it empty.
     */
    public static void writeToUri(@NonNull Uri contentUri, @Nullable CharSequence content, @NonNull Context context) throws IOException
    {
        writeToUri(context, contentUri, new FileOutputRunnable<FileOutputStream>()
        {
            @Override
            public void run(FileOutputStream pStream) throws IOException
            {
                if(content != null)
                {
                    String str = content.toString();
                    pStream.write(str.getBytes());
                }
            }
        });
    }
    /**
     * Opens a descriptor in WRITE_MODE, wraps it in a FileOutputStream and lets insideRunnable
     * write. The stream and then the descriptor are closed in finally.
     */
    public static void writeToUri(@NonNull Context c, @NonNull Uri contentUri, FileOutputRunnable<FileOutputStream> insideRunnable) throws IOException
    {
        ParcelFileDescriptor pfd = null;
        FileOutputStream fos = null;
        try
        {
            if (contentUri == null)
                throw new RuntimeException("Invalid contentUri=" + contentUri);

            pfd = c.getContentResolver().openFileDescriptor(contentUri, WRITE_MODE);
            if(pfd == null)
                throw new RuntimeException("File could not be opened for writing");

            fos = new FileOutputStream(pfd.getFileDescriptor());
            insideRunnable.run(fos);
        }
        catch (Throwable e)
        {
            // report read-only media and permission denials as ReadOnlyError
            if ((e instanceof IllegalArgumentException) && "Media is read-only".equals(e.getMessage()))
                throw new ReadOnlyError(e.getMessage(), e);
            if ((e instanceof SecurityException) && e.getMessage() != null && e.getMessage().startsWith("Permission Denial: "))
                throw new ReadOnlyError(e.getMessage(), e);

            // Every other failure, including the two RuntimeExceptions thrown above, is rethrown
            // as it is.
            throw e;
        }
        finally
        {
            IS.close(fos);
            IS.close(pfd);
        }
    }
    @Deprecated
    @NonNull
    public static Uri getPathUri(@NonNull String path)
    {
        // A string with no scheme, such as /sdcard/a.txt, is treated as a file path and becomes a
        // file URI; a string with a scheme is parsed unchanged.
        Uri uri = Uri.parse(path);
        if(Str.isEmpty(uri.getScheme()))
            uri = Uri.fromFile(new File(path));

        return uri;
    }

    public static boolean hasPermissions(Context c, Uri uri, String pMode)
    {
        try
        {
            ContentResolver cr = c.getContentResolver();

            // Probes access by opening a descriptor in pMode and closing it. Any exception,
            // including a null descriptor failing on close, yields false.
            ParcelFileDescriptor fd = cr.openFileDescriptor(uri, pMode);
            fd.close();

            return true;
        }
        catch(Throwable e)
        {
            D.w("e=" + e);
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Sends aData as a fixed-length POST from the constructor and keeps the response in is. On any
     * failure is stays null and the error is only logged.
     */
    public static class PostConnection
    {
        HttpURLConnection connection = null;
        public InputStream is = null;

        public PostConnection(String aDBServerURL, String aData)
        {
            OutputStream os = null;
            PrintWriter writer = null;
            try
            {
                // This is a JVM-wide system property, so keep-alive is off for every later
                // HttpURLConnection in the process, not just this one.
                System.setProperty("http.keepAlive", "false");

                URL url = new URL(aDBServerURL);
                connection = (HttpURLConnection) url.openConnection();

                // raw data
                connection.setRequestProperty("Accept-Encoding", "");

                // The length is the byte count of aData in the default charset, which matches what
                // PrintWriter writes, since it uses the same charset.
                connection.setFixedLengthStreamingMode(aData.getBytes().length);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(60000);

                // Send POST output.
                os = connection.getOutputStream();
                writer = new PrintWriter(os);
                writer.write(aData);
                writer.flush();

                // getErrorStream is null unless the server answered with an error. So is holds the
                // error body for an error response and the normal body otherwise.
                InputStream is1 = connection.getErrorStream();
                this.is = is1 != null ? is1 : connection.getInputStream();
            }
            catch (Throwable e)
            {
                D.e("Translation server error:  url=" + aDBServerURL);
                D.e("Translation server error:  data=" + aData);

                A.sendDebugEvent("getPostInputStream() database connection error", "e=" + D.getExceptionInfo(e));
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // Only the request side is closed here; is stays open until close().
                    if (os != null)
                        os.close();

                    if (writer != null)
                        writer.close();
                }
                catch (Throwable e)
                {
                    A.sendDebugEvent("getPostInputStream() on closing streams error", "e=" + D.getExceptionInfo(e));
                    e.printStackTrace();
                }
            }
        }

        public InputStream getInputStream()
        {
            return is;
        }

        public void close()
        {
            // Disconnects, then closes the response stream; a null is is ignored by IS.close.
            if(connection != null)
                connection.disconnect();
            IS.close(is);
        }
    }
}
