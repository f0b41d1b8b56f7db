/*
 * Wraps analytics and debug reporting: named constants fix the action, label, screen and settings
 * keys, and thin static methods pass them to A with per-event sampling values and flags. GPU
 * details are cached in the active activity's settings by updateGpuInfo and read back by gpuInfo
 * for error text. logGpu and logEglBadMatch send their reports only when a one-time settings key
 * allows it. logCrashEvents, enabled by a settings flag, gathers excerpts from files in /data/anr/
 * and sends them with the current tool as a debug event.
 */
package com.solvelin.TextureEditor.utils;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.solvelin.TextureEditor.activities.app.TEApplication;
import com.solvelin.TextureEditor.activities.editor.TEEditorActivity;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.tengine.context.TEgl;
import com.solvelin.tengine.gl.GLThread;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App Analytics wrap
 */

public class TEA {
    public static final String ACTION_DRAWER = "drawer";
    public static final String DRAWER_ITEM_NO_ADS = "no-ads";
    public static final String ACTION_MAIN_MENU = "main menu";
    public static final String ACTION_LAYER_MENU = "layer menu";
    public static final String OPTIONS_PLACEHOLDER = "$labelOpt_";
    public static final String OPTIONS_OPEN = "OpenOptions";
    public static final String OPTIONS_CLOSE_OK = "CloseOptionsOk";
    public static final String ACTION_OPTIONS_MENU = "options menu";
    public static final String ACTION_SEARCH = "search screen";
    public static final String ACTION_IMAGE_USER_SEARCH_SOURCE = "image user search source";
    public static final String ACTION_EFFECTS = "Effects";
    public static final String ACTION_FILTER_CATEGORY = "filter category selections";
    public static final String ACTION_FILTER_SELECTED = "allFilters selected";
    public static final String ACTION_FILTER_PRESET_SELECTED = "filter presets selected";
    public static final String ACTION_FILTER_CHOSEN = "allFilters chosen";
    public static final String ACTION_TEXT_FONT_SELECTIONS = "text font selections";
    public static final String ACTION_TEXT_APPLICATION_FONTS = "text application fonts";
    public static final String ACTION_FILTER_APPLICATION_CAT = "filter applications [cat %1$s]";
    public static final String ACTION_FILTER_APPLICATION_ALL = "filter applications";
    public static final String ACTION_FILTER_PRESET_APPLICATION = "filter preset applications";
    public static final String ACTION_FILTER_APPLICATION_SETTINGS = "filter applications settings";
    public static final String ACTION_ERROR_DIALOG_CHOICE = "error dialog choice";
    public static final String ACTION_ERROR_DIALOG_TYPE = "error dialog choice per type";
    public static final String ACTION_SAVE_DIALOGS = "save dialogs";
    public static final String ACTION_SCREEN_EDITOR = "/Editor";
    /**
     * Ends with a slash because sendOptionsScreen appends its suffix directly, e.g. "/Options/"
     * plus "Text" gives "/Options/Text".
     */
    public static final String ACTION_SCREEN_OPTIONS = "/Options/";
    /**
     * EXC, ERR and STATE are the keys the matching send...SuffixScreen methods pass to
     * A.updateScreenSuffix.
     */
    public static final String ACTION_SCREEN_SUFFIX_EXC = "exception";
    public static final String ACTION_SCREEN_SUFFIX_ERR = "error";
    public static final String ACTION_SCREEN_SUFFIX_STATE = "state";
    public static final String ACTION_SCREEN_SUFFIX_DEBUG = "debug";
    public static final String ANALYTICS_STATE_RUNNING = "";
    public static final String ANALYTICS_STATE_PAUSED = "(paused)";
    public static final String ANALYTICS_STATE_STOPPED = "(stopped)";
    /**
     * Boolean setting read with default false; logCrashEvents returns at once unless it is true.
     */
    public static final String SETT_CRASH_ALERT_KEY = "editor_crash_alert";
    /**
     * Holds the vendor|renderer|version|shading-language string written by updateGpuInfo and read
     * back by gpuInfo.
     */
    public static final String SETT_CRASH_GPU_INFO_KEY = "editor_crash_gpu_info";
    // First sent error to avoid duplicate-sending of next ones
    public static final String SETT_ANALYTICS_EGL_BAD_MATCH_KEY = "analytics_EGL_BAD_MATCH_sent";
    /**
     * Key passed to AH.setOneTimeSetting in logGpu, as the EGL key is in logEglBadMatch, so each
     * report is guarded by its own key.
     */
    public static final String SETT_ANALYTICS_GPU_INFO_SENT_KEY = "analytics_gpu_info_sent";
    /**
     * Sampling value shared by the filter category, selection, preset and chosen events.
     */
    public static final float ANALYTICS_FILTERS_SAMPLING_RATIO = 0.05F;

    @NonNull
    public static String errorInfo(@NonNull Throwable e) {
        // The stored GPU string goes in as the extra-info argument, prefixed with "gpu=".
        return D.getExceptionInfo(e, "gpu=" + gpuInfo());
    }

    @NonNull
    public static String stdInfo() {
        StringBuilder info = new StringBuilder();
        D.appendStandardInfo(info);
        return info.append(", gpu=").append(TEA.gpuInfo()).toString();
    }

    @NonNull
    public static String gpuInfo() {
        BaseActivity activity = TEApplication.getActiveActivityIfAny();
        // "?" means no active activity; the default "-" below means no GPU string was ever stored.
        if(activity == null)
            return "?";
        String gpuInfoStored = activity.getSettings().getString(SETT_CRASH_GPU_INFO_KEY, "-");
        // errorInfo, stdInfo and logEglBadMatch add their own "gpu=" prefix, so any copy inside
        // the stored value is removed.
        return gpuInfoStored.replace("gpu=", "");
    }

    public static void updateGpuInfo() {
        // Nothing is written until TEgl reports its capabilities read; until then gpuInfo returns
        // an earlier stored value or "-".
        if(TEgl.CAPABILITIES_READ) {
            String glInfo = TEgl.GPU_VENDOR + "|" +
                    TEgl.GPU_RENDERER + "|" +
                    TEgl.GPU_VERSION + "|" +
                    TEgl.GPU_SHADING_LANGUAGE_VERSION;
            TEApplication.getActiveActivity().getSettings().edit().putString(SETT_CRASH_GPU_INFO_KEY, glInfo).apply();
        }
    }

    // common
    public static void sendBehaviorEvent(String action, String label) {
        A.sendBehaviorEvent(action, label);
    }

    public static void sendBehaviorEvent(String action, String label, float sampling) {
        // Passes false and the caller's sampling; the fixed-rate helpers below use this same
        // four-argument call, some with true instead of false.
        A.sendBehaviorEvent(action, label, false, sampling);
    }
    public static void sendDrawerEvent(String label) {
        A.sendBehaviorEvent(ACTION_DRAWER, label, false, 0.1F);
    }
    public static void sendDrawerNoAdsEvent(String origin) {
        // Sends two events: the generic drawer one and one whose action names the origin, e.g.
        // origin "editor" gives action "editor drawer".
        A.sendBehaviorEvent(ACTION_DRAWER, DRAWER_ITEM_NO_ADS, false, 0.1F);
        A.sendBehaviorEvent(origin + " drawer", DRAWER_ITEM_NO_ADS, false, 0.1F);
    }
    public static void sendMainMenuEvent(String label) {
        A.sendBehaviorEvent(ACTION_MAIN_MENU, label, true, 0.01F);
    }
    public static void sendLayerMenuEvent(String label) {
        A.sendBehaviorEvent(ACTION_LAYER_MENU, label, true, 0.01F);
    }
    public static void sendOptionsMenuEvent(String label) {
        A.sendBehaviorEvent(ACTION_OPTIONS_MENU, label, true, 0.01F);
    }
    public static void sendSearchEvent(String label) {
        A.sendBehaviorEvent(ACTION_SEARCH, label, false, 0.1F);
    }
    public static void sendSearchUserSourceEvent(String label) {
        A.sendBehaviorEvent(ACTION_IMAGE_USER_SEARCH_SOURCE, label, false, 0.1F);
    }
    public static void sendToolOpenEvent(String action, String label) {
        A.sendBehaviorEvent(action, label, true, 0.1F);
    }
    public static void sendFilterCategoryEvent(String label) {
        A.sendBehaviorEvent(ACTION_FILTER_CATEGORY, label, false, ANALYTICS_FILTERS_SAMPLING_RATIO);
    }
    public static void sendFilterSelectedEvent(String label) {
        A.sendBehaviorEvent(ACTION_FILTER_SELECTED, label, true, ANALYTICS_FILTERS_SAMPLING_RATIO);
    }
    public static void sendFilterPresetSelectedEvent(String label, String presetName) {
        // Label and preset are joined with a slash, e.g. Blur/Soft.
        A.sendBehaviorEvent(ACTION_FILTER_PRESET_SELECTED, label + "/" + presetName, true, ANALYTICS_FILTERS_SAMPLING_RATIO);
    }
    public static void sendFilterChosenEvent(String label) {
        A.sendBehaviorEvent(ACTION_FILTER_CHOSEN, label, true, ANALYTICS_FILTERS_SAMPLING_RATIO);
    }
    public static void sendFilterAppliedEvent(String label) {
        A.sendBehaviorEvent(ACTION_FILTER_APPLICATION_ALL, label, true, 0.25F);
    }
    public static void sendFilterAppliedEvent(String label, String categoryLabel) {
        // The parameter is reused for the formatted action, e.g. "Blur" becomes "filter
        // applications [cat Blur]", and it is sent at half the filter ratio, 0.05 / 2 = 0.025.
        categoryLabel = String.format(ACTION_FILTER_APPLICATION_CAT, categoryLabel);
        A.sendBehaviorEvent(categoryLabel, label, true, ANALYTICS_FILTERS_SAMPLING_RATIO / 2);
    }
    public static void sendFilterPresetAppliedEvent(String label, String presetName) {
        A.sendBehaviorEvent(ACTION_FILTER_PRESET_APPLICATION, label + "/" + presetName, true, 1F);
    }
    public static void sendFilterPresetAppliedEvent(String label, String presetName, String width, String height) {
        // Arguments Blur, Soft, 512 and 256 give the label "Blur Soft, size =512x256".
        A.sendBehaviorEvent(ACTION_FILTER_APPLICATION_SETTINGS, label + " " + presetName + ", size =" + width + "x" + height, true, 0.25F);
    }
    public static void sendFontSelectionEvent(String label) {
        A.sendBehaviorEvent(ACTION_TEXT_FONT_SELECTIONS, label, false, 0.1F);
    }
    public static void sendFontAppliedEvent(String label) {
        A.sendBehaviorEvent(ACTION_TEXT_APPLICATION_FONTS, label, false, 0.1F);
    }
    public static void sendErrorDialogChoiceEvent(String label) {
        A.sendBehaviorEvent(ACTION_ERROR_DIALOG_CHOICE, label, false, 1F);
    }
    public static void sendErrorDialogTypeEvent(String label, String errorTitle) {
        A.sendBehaviorEvent(ACTION_ERROR_DIALOG_TYPE, label + " - " + errorTitle, false, 1F);
    }
    public static void sendSaveDialogEvent(String label) {
        A.sendBehaviorEvent(ACTION_SAVE_DIALOGS, label, false, 0.1F);
    }

    // Screens
    public static void sendEditorScreen() {
        A.sendScreen(ACTION_SCREEN_EDITOR);
    }
    public static void sendOptionsScreen(String suffix) {
        A.sendScreen(ACTION_SCREEN_OPTIONS + suffix);
    }
    public static void sendExceptionSuffixScreen(String suffix) {
        // The suffix gets an "[error]" marker and the current time, e.g. "   [error] save @"
        // followed by the formatted time; the error variant below omits the marker and the state
        // variant the time.
        A.updateScreenSuffix(ACTION_SCREEN_SUFFIX_EXC, "   [error] " + suffix + " @" + TEA._getExceptionTime());
    }
    public static void sendErrorSuffixScreen(String suffix) {
        A.updateScreenSuffix(ACTION_SCREEN_SUFFIX_ERR, suffix + " @" + TEA._getExceptionTime());
    }
    public static void sendStateSuffixScreen(String suffix) {
        A.updateScreenSuffix(ACTION_SCREEN_SUFFIX_STATE, " " + suffix);
    }

    private static String _getExceptionTime() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the English locale
        // fixes the field text, and Z adds the numeric zone offset such as +0100.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH).format(new Date());
    }

    // Debug
    public static void sendDebugEvent(String label, String description) {
        A.sendDebugEvent(label, description);
        // Each debug event is also passed to D.oc as one text, prefixed with DEBUG EVENT and its
        // label.
        D.oc(2, "DEBUG EVENT " + label + ": " + description);
    }

    public static void logCrashEvents(@NonNull TEEditorActivity a) {
        // Alert and log anr file content
        if(!a.getSettings().getBoolean(SETT_CRASH_ALERT_KEY, false))
            return;
        String anrFilesInfo = "";
        try {
            // Matches TE...Activity, BaseActivity or SearchActivity names plus up to 600 following
            // characters; DOTALL lets an excerpt cross line breaks.
            Pattern anrContentPattern = Pattern.compile("(TE\\w+|Base|Search)Activity.{0,600}", Pattern.DOTALL);
            // listFiles gives null when the directory cannot be listed, which leaves the ANR text
            // empty.
            File[] anrFiles = new File("/data/anr/").listFiles();
            if (anrFiles != null) {
                for (File anr : anrFiles) {
                    if (anrFilesInfo.length() > 0)
                        anrFilesInfo += " --||-- ";
                    // Each entry starts with the file name and flags, e.g. traces.txt/ER: for a
                    // file that exists and is readable, or traces.txt/E-: when it cannot be read.
                    anrFilesInfo += anr.getName() + "/" + (anr.exists() ? "E" : "-") + (anr.canRead()?"R":"-") + ": ";
                    // Per-file try: a read failure is recorded in that file's entry with its
                    // message, exists and canRead, and the loop moves on to the next file.
                    try {
                        String anrTxt = IS.getStringFromFile(anr.getAbsolutePath());
                        if(anrTxt != null) {
                            Matcher anrContentMatcher = anrContentPattern.matcher(anrTxt);
                            for (int idx = 0; anrContentMatcher.find(); idx++) {
                                if (idx > 0)
                                    anrFilesInfo += " --- ";
                                anrFilesInfo += anrContentMatcher.group()
                                        .replaceAll("(?m)^[|].*", "|~");
                            }
                        }
                    }
                    catch (Throwable e) {
                        anrFilesInfo += "#" + e.getMessage() + ", exists=" + anr.exists() + ", canRead=" + anr.canRead();
                    }
                }
            }
        }
        catch (Throwable e) {
            // Failures outside the per-file reads are appended after ##; whatever was gathered so
            // far is still sent.
            anrFilesInfo += "##" + e.getMessage();
        }
        // Sent as one debug event: current tool, standard info with GPU string, and the bracketed
        // ANR text.
        String content = "tool=" + a.getToolchain().getCurrentTool();
        content += ", info=" + TEA.stdInfo();
        content += ", anrFilesInfo=[" + anrFilesInfo + "]";
        TEA.sendDebugEvent("crash alert", content);
    }

    @GLThread
    public static void logGpu() {
        // One-time
        BaseActivity activity = TEApplication.getActiveActivityIfAny();
        // glGetString needs a current GL context on the calling thread; the report is built only
        // when AH.setOneTimeSetting returns true for its key.
        if(activity != null && AH.setOneTimeSetting(activity, SETT_ANALYTICS_GPU_INFO_SENT_KEY)) {
            TEA.sendDebugEvent("gpu",
                D.getStandardInfo() +
                " GL_VENDOR=" + GLES20.glGetString(GLES20.GL_VENDOR) +
                "\nGL_RENDERER=" + GLES20.glGetString(GLES20.GL_RENDERER) +
                "\nGL_VERSION=" + GLES20.glGetString(GLES20.GL_VERSION) +
                "\nGL_SHADING_LANGUAGE_VERSION=" + GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION) +
                "\nGL_EXTENSIONS=" + GLES20.glGetString(GLES20.GL_EXTENSIONS) +
                "\n;");
        }
    }

    @GLThread
    public static void logEglBadMatch() {
        // One-time
        BaseActivity activity = TEApplication.getActiveActivityIfAny();
        // Uses the stored GPU string rather than live GL queries, and sends only when
        // AH.setOneTimeSetting returns true for its key.
        if(activity != null && AH.setOneTimeSetting(activity, SETT_ANALYTICS_EGL_BAD_MATCH_KEY))
            TEA.sendDebugEvent("error EGL_BAD_MATCH", "gpu=" + gpuInfo());
    }
}
