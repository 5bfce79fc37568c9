package com.aldeno.app;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.splitinstall.SplitInstallException;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * SplitHelper wraps the Play Feature Delivery SplitInstallManager and exposes
 * a pragmatic API for installing feature modules and language bundles.
 *
 * Design notes:
 * - A single process-wide instance is created lazily.
 * - A state listener is registered on startInstall; events for other sessions
 *   are ignored once the session ID is known.
 * - When Play Core asks for user confirmation, the request is forwarded to the
 *   callback.
 */
public final class SplitHelper {

    private static final String TAG = "AldeNo.SplitHelper";

    /**
     * Must stay volatile for the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    private static volatile SplitHelper instance;

    private final SplitInstallManager manager;
    private final Set<SplitInstallStateUpdatedListener> externalListeners = new HashSet<>();
    /**
     * Zero means no session is known. While it is zero, the install listener forwards events from
     * every session.
     */
    private int activeSessionId = 0;

    private SplitHelper(Context ctx) {
        // The application context is kept so the process-wide instance does not hold on to an
        // Activity.
        this.manager = SplitInstallManagerFactory.create(ctx.getApplicationContext());
    }

    /**
     * Only the first caller's context is used; later calls ignore ctx and return the existing
     * instance.
     */
    public static SplitHelper getInstance(Context ctx) {
        if (instance == null) {
            synchronized (SplitHelper.class) {
                if (instance == null) {
                    instance = new SplitHelper(ctx);
                }
            }
        }
        return instance;
    }

    // -----------------------------------------------------------------------
    // Query API
    // -----------------------------------------------------------------------

    /** Return the set of currently-installed dynamic modules. */
    public Set<String> getInstalledModules() {
        return manager.getInstalledModules();
    }

    /** Return true if all of {@code modules} are already installed. */
    public boolean areModulesInstalled(List<String> modules) {
        // An empty list returns true because the loop never runs. The list must not be null.
        Set<String> installed = manager.getInstalledModules();
        for (String m : modules) {
            if (!installed.contains(m)) return false;
        }
        return true;
    }

    // -----------------------------------------------------------------------
    // Install API
    // -----------------------------------------------------------------------

    /**
     * Request installation of one or more feature modules. Progress and
     * results are reported to {@code callback}, which may be null.
     */
    public void installModules(List<String> modules, Callback callback) {
        // An empty request reports success at once with an empty list and sends nothing to Play
        // Core.
        if (modules.isEmpty()) {
            if (callback != null) callback.onInstalled(Collections.emptyList());
            return;
        }

        // If every module is already installed we can skip the network roundtrip.
        if (areModulesInstalled(modules)) {
            Log.i(TAG, "Modules already installed: " + modules);
            // The callback gets a copy, so it can change the list without touching the caller's.
            if (callback != null) callback.onInstalled(new ArrayList<>(modules));
            return;
        }

        SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();
        for (String m : modules) {
            builder.addModule(m);
        }
        SplitInstallRequest request = builder.build();

        // Computed once and shared by the log lines and every callback of this request.
        final String moduleSummary = modules.toString();
        // This request's own session ID, so a later request's ID does not hide this one's events.
        final int[] sessionId = {0};
        SplitInstallStateUpdatedListener listener = new SplitInstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(SplitInstallSessionState state) {
                // Before onSuccess stores the ID, events from any session pass this check.
                if (sessionId[0] != 0
                        && state.sessionId() != sessionId[0]) {
                    return; // event is for a different session
                }
                dispatchState(state, moduleSummary, modules, callback);
                // A terminal status ends this request, so its listener hears no later session.
                int status = state.status();
                if (status == SplitInstallSessionStatus.INSTALLED || status == SplitInstallSessionStatus.FAILED
                        || status == SplitInstallSessionStatus.CANCELING || status == SplitInstallSessionStatus.CANCELED) {
                    manager.unregisterListener(this);
                }
            }
        };
        // Registered before startInstall so state updates that arrive before onSuccess still reach
        // dispatchState.
        manager.registerListener(listener);

        // startInstall returns a Task<Integer>. The session ID is available
        // only after onSuccess; the listener compares against it.
        manager.startInstall(request)
                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer id) {
                        // A null ID is treated the same as 0.
                        activeSessionId = (id != null) ? id : 0;
                        sessionId[0] = activeSessionId;
                        if (activeSessionId == 0) {
                            // No session was started; report the modules as installed.
                            manager.unregisterListener(listener);
                            if (callback != null) callback.onInstalled(new ArrayList<>(modules));
                        }
                        Log.i(TAG, "startInstall sessionId=" + activeSessionId + " modules=" + moduleSummary);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        manager.unregisterListener(listener);
                        // Exceptions other than SplitInstallException are reported as INTERNAL_ERROR.
                        int code = (e instanceof SplitInstallException)
                                ? ((SplitInstallException) e).getErrorCode()
                                : SplitInstallErrorCode.INTERNAL_ERROR;
                        // Callers always receive a non-null message here.
                        String msg = (e.getMessage() != null) ? e.getMessage() : "Unknown error";
                        Log.e(TAG, "startInstall failed: " + msg, e);
                        if (callback != null) {
                            callback.onFailed(moduleSummary, code, msg);
                        }
                    }
                });
    }

    /** Install a single module. */
    public void installModule(String moduleName, Callback callback) {
        installModules(Collections.singletonList(moduleName), callback);
    }

    /** Defer an install so Play Core downloads it in the background. */
    public void deferredInstall(List<String> modules) {
        // An empty list returns without calling Play Core. No callback exists, so the outcome
        // appears only in the log.
        if (modules.isEmpty()) return;
        manager.deferredInstall(modules)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.i(TAG, "deferredInstall accepted: " + modules);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "deferredInstall failed", e);
                    }
                });
    }

    /**
     * Remove the specified dynamic modules. The uninstall is deferred by Play
     * Core and completed asynchronously.
     */
    public void deferredUninstall(List<String> modules) {
        // An empty list is a no-op. Success means only that the request was accepted; removal
        // happens later.
        if (modules.isEmpty()) return;
        manager.deferredUninstall(modules)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        Log.i(TAG, "deferredUninstall accepted: " + modules);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "deferredUninstall failed", e);
                    }
                });
    }

    /** Cancel the active install session (if any). */
    public void cancelActiveInstall() {
        // Zero means no known session, so no cancel request is sent.
        if (activeSessionId != 0) {
            manager.cancelInstall(activeSessionId)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void v) {
                            Log.i(TAG, "cancelInstall requested session=" + activeSessionId);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "cancelInstall failed", e);
                        }
                    });
        }
    }

    /**
     * Trigger the system prompt for an in-flight install that is
     * REQUIRES_USER_CONFIRMATION.
     * Only valid when the session state is still live.
     */
    public boolean startConfirmationDialog(Activity activity, SplitInstallSessionState state) {
        try {
            // Returns Play Core's result. Any exception, such as one from a stale state object,
            // becomes false instead of reaching the caller.
            return manager.startConfirmationDialogForResult(state, activity, CONFIRMATION_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "startConfirmationDialog failed", e);
            return false;
        }
    }

    /** Request code to be used when re-routing activity-result for confirmation. */
    public int getConfirmationRequestCode() {
        // The caller's activity-result handling should match on this code to recognize the
        // confirmation result.
        return CONFIRMATION_REQUEST_CODE;
    }

    // -----------------------------------------------------------------------
    // Internal
    // -----------------------------------------------------------------------

    private void dispatchState(SplitInstallSessionState state,
                               String summary,
                               List<String> modules,
                               Callback callback) {
        // Statuses map to callbacks. The terminal statuses (INSTALLED, FAILED, CANCELING,
        // CANCELED) reset activeSessionId to 0 when it holds their session.
        // REQUIRES_USER_CONFIRMATION leaves it unchanged.
        switch (state.status()) {
            case SplitInstallSessionStatus.PENDING:
            case SplitInstallSessionStatus.DOWNLOADING:
            case SplitInstallSessionStatus.DOWNLOADED:
            case SplitInstallSessionStatus.INSTALLING:
                if (callback != null) {
                    // All four non-terminal statuses share this one callback, so byte counts are
                    // the only progress detail a caller receives.
                    callback.onProgress(summary, state.bytesDownloaded(), state.totalBytesToDownload());
                }
                break;
            case SplitInstallSessionStatus.INSTALLED:
                // Resetting to 0 makes cancelActiveInstall a no-op.
                if (activeSessionId == state.sessionId()) activeSessionId = 0;
                Log.i(TAG, "INSTALLED: " + summary);
                if (callback != null) callback.onInstalled(new ArrayList<>(modules));
                break;
            case SplitInstallSessionStatus.FAILED: {
                if (activeSessionId == state.sessionId()) activeSessionId = 0;
                // The message passed to the callback is the short tag from errorCodeToString, not
                // a localized text.
                int err = state.errorCode();
                Log.e(TAG, "FAILED code=" + err + " modules=" + summary);
                if (callback != null) callback.onFailed(summary, err, errorCodeToString(err));
                break;
            }
            // CANCELING is reported as canceled right away; the listener is then unregistered, so a
            // later CANCELED does not reach onCanceled again.
            case SplitInstallSessionStatus.CANCELED:
            case SplitInstallSessionStatus.CANCELING:
                if (activeSessionId == state.sessionId()) activeSessionId = 0;
                Log.i(TAG, "CANCELED: " + summary);
                if (callback != null) callback.onCanceled(new ArrayList<>(modules));
                break;
            // The session stays active. Later statuses for the same ID still pass the listener
            // check after the user answers.
            case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                Log.i(TAG, "REQUIRES_USER_CONFIRMATION for " + summary);
                if (callback != null) callback.onRequiresConfirmation(state);
                break;
            default:
                // UNKNOWN and other statuses are ignored.
                break;
        }
    }

    /** Map Play Core error codes to a short human-readable tag. */
    public static String errorCodeToString(int code) {
        // Unlisted codes keep their number visible; for example, 42 becomes "UNKNOWN(42)".
        switch (code) {
            case SplitInstallErrorCode.NO_ERROR:
                return "NO_ERROR";
            case SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED:
                return "ACTIVE_SESSIONS_LIMIT_EXCEEDED";
            case SplitInstallErrorCode.MODULE_UNAVAILABLE:
                return "MODULE_UNAVAILABLE";
            case SplitInstallErrorCode.INVALID_REQUEST:
                return "INVALID_REQUEST";
            case SplitInstallErrorCode.SESSION_NOT_FOUND:
                return "SESSION_NOT_FOUND";
            case SplitInstallErrorCode.API_NOT_AVAILABLE:
                return "API_NOT_AVAILABLE";
            case SplitInstallErrorCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            case SplitInstallErrorCode.ACCESS_DENIED:
                return "ACCESS_DENIED";
            case SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION:
                return "INCOMPATIBLE_WITH_EXISTING_SESSION";
            case SplitInstallErrorCode.SERVICE_DIED:
                return "SERVICE_DIED";
            case SplitInstallErrorCode.INSUFFICIENT_STORAGE:
                return "INSUFFICIENT_STORAGE";
            case SplitInstallErrorCode.INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR:
                return "SPLITCOMPAT_VERIFICATION_ERROR";
            case SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR:
                return "SPLITCOMPAT_EMULATION_ERROR";
            case SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR:
                return "SPLITCOMPAT_COPY_ERROR";
            default:
                return "UNKNOWN(" + code + ")";
        }
    }

    // -----------------------------------------------------------------------
    // Callback interface
    // -----------------------------------------------------------------------

    private static final int CONFIRMATION_REQUEST_CODE = 9701;

    /** Callbacks delivered by {@link #installModules(List, Callback)}. */
    public interface Callback {
        /** Download / install progress. */
        void onProgress(String moduleSummary, long bytesDownloaded, long totalBytes);

        /** Terminal success. */
        void onInstalled(List<String> modules);

        /** Terminal failure. */
        void onFailed(String modulesSummary, int errorCode, String message);

        /** Terminal (non-error) cancellation. */
        void onCanceled(List<String> modules);

        /**
         * Play Core wants the user to confirm the download.
         * Typical behavior: the caller should either call
         * {@link #startConfirmationDialog(Activity, SplitInstallSessionState)}
         * to prompt the user, or present a banner explaining the download.
         */
        void onRequiresConfirmation(SplitInstallSessionState state);
    }

    /** A no-op callback for fire-and-forget install calls. */
    public static class SimpleCallback implements Callback {
        /**
         * Every method is empty, so subclasses override only the events they care about.
         */
        @Override public void onProgress(String moduleSummary, long bytesDownloaded, long totalBytes) {}
        @Override public void onInstalled(List<String> modules) {}
        @Override public void onFailed(String modulesSummary, int errorCode, String message) {}
        @Override public void onCanceled(List<String> modules) {}
        @Override public void onRequiresConfirmation(SplitInstallSessionState state) {}
    }

    // Convenience: install the language bundle for the given tag.
    public void installLanguage(String languageTag, final Callback callback) {
        // The tag is BCP 47 text, such as "pt-BR".
        final Locale locale = Locale.forLanguageTag(languageTag);
        SplitInstallRequest request = SplitInstallRequest.newBuilder()
                .addLanguage(locale)
                .build();
        final String summary = "lang:" + languageTag;
        // This request registers no state listener and does not touch activeSessionId. The
        // callback can only receive onFailed; progress and success appear only in the log.
        manager.startInstall(request)
                .addOnSuccessListener(new OnSuccessListener<Integer>() {
                    @Override
                    public void onSuccess(Integer sessionId) {
                        Log.i(TAG, "language install session=" + sessionId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "language install failed", e);
                        if (callback != null) {
                            int code = (e instanceof SplitInstallException)
                                    ? ((SplitInstallException) e).getErrorCode()
                                    : SplitInstallErrorCode.INTERNAL_ERROR;
                            // Unlike installModules, the message is passed through as is and can
                            // be null.
                            callback.onFailed(summary, code, e.getMessage());
                        }
                    }
                });
    }
}
