/*
 * Application class that tracks the open editor and search activities through static weak
 * references, sends errors to reporting and to user dialogs, and holds user settings mirrored in
 * SharedPreferences. Static lookups try the editor first, then the searcher, and either throw or
 * return null depending on the variant. handleException reports an error, then asks
 * informIfKnownError for a specific dialog and falls back to the activity's generic exception
 * dialog. Settings fields start with in-code defaults and are overwritten by loadSettings, and
 * each setter updates its field and writes the same key back.
 */
package com.solvelin.TextureEditor.activities.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.opengl.GLException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.TextureEditor.activities.search.TESearchActivity;
import com.solvelin.TextureEditor.utils.ErrorDescriptor;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.context.TSurface;
import com.solvelin.tengine.textures.TTexture;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TEApplication extends BaseApplication<TEApplicationState> {
    public static final boolean IN_PRODUCTION = true;

    public static final int DEFAULT_HISTORY_ENTRIES = 10;

    /**
     * Library package name
     */
    private static final String LIBRARY_PACKAGE = "com.solvelin.TextureEditor";

    /**
     * @return list of codes for the languages of the app
     */
    @Override
    public ArrayList<String> getAppLanguages() {
        // Builds a new list on each call, so callers may change it freely; it holds 28 codes in
        // the order added, with "en" first.
        ArrayList<String> languages = new ArrayList<>();
        languages.add("en");

        languages.add("es");
        languages.add("pt");
        languages.add("ru");
        languages.add("in");

        languages.add("th");
        languages.add("fr");
        languages.add("de");
        languages.add("zh");

        languages.add("ko");
        languages.add("it");
        languages.add("zh-rtw"); // Chinese (Taiwan)
        languages.add("ar");

        languages.add("pl");
        languages.add("tr");
        languages.add("nl");
        languages.add("ja");

        languages.add("ro");
        languages.add("ms");
        languages.add("hi");

        languages.add("sv");
        languages.add("iw");
        languages.add("fi");
        languages.add("cs");

        languages.add("uk");
        languages.add("vi");
        languages.add("el");

        languages.add("hu");

        return languages;
    }

    // --------------------------------------------------------------------------

    /**
     * Currently active editor, if any
     */
    public static WeakReference<TEEditorActivity> activeEditor;
    /**
     * Like activeEditor, this may be null or hold a reference that was cleared; every getter below
     * treats both cases as no active activity.
     */
    public static WeakReference<TESearchActivity> activeSearch;

    public static class NoActiveActivityFoundException extends IllegalStateException {
        private static final long serialVersionUID = -4293875806260747372L;
    }

    /**
     * Extends NoActiveActivityFoundException, so a catch or instanceof check for the parent also
     * covers a missing editor, as in informIfKnownError.
     */
    public static class NoActiveEditorFoundException extends NoActiveActivityFoundException {
        private static final long serialVersionUID = -6326220995927747951L;
    }

    public static class NoSelectedTabFoundException extends IllegalStateException {
        private static final long serialVersionUID = -2823227091914589901L;
    }


    /**
     * Return app instance for active activity
     * @return this app or throws
     * @throws NoActiveActivityFoundException if this app has no active activities
     */
    @NonNull
    public static TEApplication getApp() {
        // Throws NoActiveActivityFoundException when neither an editor nor a searcher is live.
        return getActiveActivity().app;
    }

    @NonNull
    public static BaseActivity<TEApplication, ?, ?> getActiveActivity() {
        BaseActivity<TEApplication, ?, ?> activity = getActiveActivityIfAny();
        if (activity == null)
            throw new NoActiveActivityFoundException();
        return activity;
    }

    @Nullable
    public static BaseActivity<TEApplication, ?, ?> getActiveActivityIfAny() {
        // The editor wins when both are alive, so its app and dialogs are used even while a
        // searcher exists.
        TEEditorActivity ea = getEditorIfAny();
        if (ea != null)
            return ea;
        TESearchActivity sa = getSearcherIfAny();
        if (sa != null)
            return sa;
        return null;
    }

    @NonNull
    public static TEEditorActivity getEditor() {
        TEEditorActivity activity = getEditorIfAny();
        if (activity == null)
            throw new NoActiveEditorFoundException();
        return activity;
    }

    @Nullable
    public static TEEditorActivity getEditorIfAny() {
        // Null when the field was never set or the weak reference has been cleared.
        return activeEditor != null ? activeEditor.get() : null;
    }

    @NonNull
    public static TESearchActivity getSearcher() {
        TESearchActivity activity = getSearcherIfAny();
        // Unlike getEditor, a missing searcher throws a plain IllegalStateException, which is not
        // a NoActiveActivityFoundException and so is not silenced by informIfKnownError.
        if (activity == null)
            throw new IllegalStateException("No active searcher found");
        return activity;
    }

    @Nullable
    public static TESearchActivity getSearcherIfAny() {
        return activeSearch != null ? activeSearch.get() : null;
    }

    /**
     * @see AH#isKnownDestroyed(android.app.Activity)
     */
    public static boolean isActivityRunning(@Nullable Activity activity) {
        // A null activity counts as not running, and a finishing activity is rejected before
        // AH.isKnownDestroyed is consulted.
        return activity != null && !activity.isFinishing() && ! AH.isKnownDestroyed(activity);
    }

    // --------------------------------------------------------------------------

    /**
     * Public handler for fatal and non-fatal errors: reports the error and, if the context
     * is an activity, informs the user about it.
     *
     * @param androidContext context where the error occurred; if it is a {@link BaseActivity}
     *                       it is used to show the error to the user
     * @param e              exception that needs to be handled
     * @param extra          extra string information about the error
     */
    public static void handleException(@Nullable Context androidContext, @NonNull Throwable e, @Nullable String extra) {
        // Contexts that are not a BaseActivity pass null, so the error is reported and logged but
        // no dialog is shown; errors sent through this overload are always marked non-fatal.
        handleException(androidContext instanceof BaseActivity ? (BaseActivity) androidContext : null,
                e, extra, false);
    }

    /**
     * @param fatal whether the error is reported as fatal
     * @see #handleException(Context, Throwable, String)
     */
    public static void handleException(@Nullable BaseActivity activity, @NonNull Throwable e, @Deprecated @Nullable String extra, boolean fatal) {
        getExceptionInfo(e, extra);
        // A.activityStart is called before A.sendException only when A.isOn() returns null and an
        // activity was given; otherwise the exception is sent directly.
        if (A.isOn() == null && activity != null)
            A.activityStart(activity); // start tracking the activity if analytics is not on yet
        A.sendException(e, fatal);
        // The log line carries the fatality tag, the exception's toString, its stack depth and
        // ErrorDescriptor.getTrace(), e.g. "NON-FATAL ERROR: java.io.IOException: boom[st=14] ---,
        // trace=...".
        D.e((fatal ? "FATAL" : "NON-FATAL") + " ERROR: " + e + "[st=" + e.getStackTrace().length + "]" + " ---, trace=" + ErrorDescriptor.getTrace());
        e.printStackTrace();
        // The generic exception dialog appears only when informIfKnownError returns false, so a
        // known error never produces two dialogs.
        if (activity != null && ! TEApplication.informIfKnownError(activity, e))
            activity.showExceptionDialog(e);
    }

    /**
     * Collects information about an exception.
     *
     * @param e     Throwable exception for which to extract exception data
     * @param extra optional string with extra info about the error
     * @return all extracted data written as string
     */
    protected static String getExceptionInfo(@NonNull Throwable e, @Nullable String extra) {
        StringBuilder msg = new StringBuilder();
        try {
            // A null extra leaves the prefix empty; otherwise "disk" becomes ", extra=disk" before
            // it is handed to ErrorDescriptor.
            if (extra != null){
                msg.append(", extra=");
                msg.append(extra);
            }
            return ErrorDescriptor.getExceptionInfo(e, msg.toString());
        } catch (Throwable e2) {
            // If ErrorDescriptor.getExceptionInfo fails, the partial text is kept and a short note
            // of that secondary error is appended after "##", so the failure is returned as text
            // instead of propagating.
            ErrorDescriptor.appendShortError(msg, "##", e2);
            return msg.toString();
        }
    }

    /**
     * Check if the given exception is a known error and show info about it to user.
     * Known errors now include:
     * <ul>
     *     <li>OutOfMemoryError</li>
     *     <li>GLException with GL_OUT_OF_MEMORY</li>
     *     <li>IOException about no space left</li>
     *     <li>Texture size too large</li>
     *     <li>Surface size too large</li>
     * </ul>
     *
     * @param e exception to be checked
     * @return true if it's a known exception and the user was notified
     */
    public static boolean informIfKnownError(@NonNull BaseActivity activity, @Nullable Throwable e) {
        // Checks run in order and the first match wins; every branch tests the throwable returned
        // by AH.getRootError, not e itself.
        Throwable rootError = AH.getRootError(e);
        // Returning true here means handleException shows no dialog at all for a missing-activity
        // error raised while this activity is finishing or known destroyed.
        if (rootError instanceof NoActiveActivityFoundException && (activity.isFinishing() || AH.isKnownDestroyed(activity)))
            return true; // exception that is thrown when activity is being destroyed
        // The GL branch needs the exact uppercase text GL_OUT_OF_MEMORY in the message, while the
        // IOException branch matches "no space" or "not enough space" as whole words in any case,
        // e.g. "No space left on device"; a null message skips both.
        if (rootError instanceof OutOfMemoryError)
            activity.dialogInfo("Out of RAM memory",
                    "There is not enough RAM memory to complete this operation.\n\n" +
                            "Please try again, and if the issue persists try restarting the app.");
        else if (rootError instanceof GLException && rootError.getMessage() != null && rootError.getMessage().contains("GL_OUT_OF_MEMORY"))
            activity.dialogInfo("Out of Video-RAM memory",
                    "There is not enough Video-RAM memory to complete this operation.\n\n" +
                            "Please try again, and if the issue persists try restarting the app.");
        else if (rootError instanceof IOException && rootError.getMessage() != null && rootError.getMessage().matches(".*\\b(?i:(no|not enough) space)\\b.*"))
            activity.dialogInfo("Out of device memory",
                    "There is not enough space left on the sd-card to complete this operation.\n\n" +
                            "Please free up some device memory and try again.");
        else if (rootError instanceof TTexture.TextureSizeTooLargeException) {
            TTexture.TextureSizeTooLargeException tslException = (TTexture.TextureSizeTooLargeException) rootError;
            // The requested size is compared in the message with TEgl.getMaxImageSize(), e.g. an
            // 8192x8192 request against a 4096x4096 limit reads "Cannot create a texture of size
            // 8192x8192, as it is larger than the maximum for this device: 4096x4096."
            Point maxImageSize = TEgl.getMaxImageSize();
            activity.dialogInfo("Texture too large", "Cannot create a texture of size " +
                    tslException.width + "x" + tslException.height + ", as it is larger than the maximum for this device: " +
                    maxImageSize.x + "x" + maxImageSize.y + ".\n");
        } else if (rootError instanceof TSurface.SurfaceSizeTooLargeException) {
            TSurface.SurfaceSizeTooLargeException tslException = (TSurface.SurfaceSizeTooLargeException) rootError;
            // Same message layout as the texture case, using the surface exception's width and
            // height.
            Point maxImageSize = TEgl.getMaxImageSize();
            activity.dialogInfo("Surface too large", "Cannot create a surface of size " +
                    tslException.width + "x" + tslException.height + ", as it is larger than the maximum for this device: " +
                    maxImageSize.x + "x" + maxImageSize.y + ".\n");
        } else
            return false;
        // Reached only from one of the five dialog branches; any other error takes the final else
        // and returns false, so handleException falls back to its generic dialog.
        return true;
    }

    // ==========================================================================
    // Settings

    /**
     *
     * @return SharedPreferences used by the application
     */
    @NonNull
    public SharedPreferences getSettings() {
        // Each setter below fetches this afresh and writes with apply, which updates the in-memory
        // preferences at once and persists asynchronously.
        return AH.getSettings(this);
    }

    private boolean settOptimize = true;
    public boolean getOptimizeImageSize() { return this.settOptimize; }
    public void setOptimizeImageSize(boolean optimize) {
        settOptimize = optimize;
        getSettings().edit().putBoolean("sett_optimize", settOptimize).apply();
    }

    private boolean settHideSlowEffects = true;
    private boolean settHideAdvancedEffects = false;
    public boolean getShowAdvancedEffects() { return !this.settHideAdvancedEffects; }
    public void setShowAdvancedEffects(boolean show) {
        // Stored inverted: showing advanced effects writes false under sett_hideadvancedeffects,
        // and the getter negates it back.
        settHideAdvancedEffects = !show;
        getSettings().edit().putBoolean("sett_hideadvancedeffects", settHideAdvancedEffects).apply();
    }
    public boolean getShowSlowEffects() { return !this.settHideSlowEffects; }
    public void setShowSlowEffects(boolean show) {
        settHideSlowEffects = !show;
        getSettings().edit().putBoolean("sett_hidesloweffects", settHideSlowEffects).apply();
    }

    private boolean settShowEffectsNames = false;
    public boolean getShowEffectNames() { return this.settShowEffectsNames; }
    public void setShowEffectNames(boolean showEffectNames) {
        settShowEffectsNames = showEffectNames;
        getSettings().edit().putBoolean("sett_showeffectsnames", settShowEffectsNames).apply();
    }

    /**
     * Kept as the raw stored string and parsed on every read; in this class only loadSettings
     * assigns it.
     */
    private String settHistoryEntries = null;
    public int getHistoryEntries() {
        // Null or non-numeric text both raise NumberFormatException here, so "25" gives 25 while
        // null or "abc" gives 10; any parsed int, including 0 or a negative, is returned
        // unchanged.
        try { return Integer.parseInt(settHistoryEntries); } catch (NumberFormatException e) {}
        return DEFAULT_HISTORY_ENTRIES;
    }

    @Override
    public void loadSettings() {
        // The base class settings load first, then this class's keys.
        super.loadSettings();

        SharedPreferences settings = getSettings();
        // Keys missing from storage take these defaults; for hidden advanced effects and effect
        // names they are true, unlike the false field initializers that hold before this method
        // runs.
        settOptimize = settings.getBoolean("sett_optimize", true);
        settHideSlowEffects = settings.getBoolean("sett_hidesloweffects", true);
        settHideAdvancedEffects = settings.getBoolean("sett_hideadvancedeffects", true);
        settShowEffectsNames = settings.getBoolean("sett_showeffectsnames", true);
        // Read as a string, so the default is the text "10".
        settHistoryEntries = settings.getString("sett_historyentries", String.valueOf(DEFAULT_HISTORY_ENTRIES));
    }

}
