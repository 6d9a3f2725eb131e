package ee.talteza.capacitor_updater;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;

import java.util.Map;

/**
 * Implements the success, failure and {@link Callback} listener types in
 * one class; the success and failure paths go to {@link NativeUpdatePrompt},
 * the callback to {@link CapacitorUpdaterPlugin}.
 */
public final class NativeUpdatePromptHandler implements OnSuccessListener, OnFailureListener, Callback {

    /**
     * prompt must be a CapacitorUpdaterPlugin for callback but a NativeUpdatePrompt for onSuccess
     * and onFailure. The wrong type throws ClassCastException.
     */
    public final Object prompt;

    public NativeUpdatePromptHandler(Object prompt) {
        this.prompt = prompt;
    }

    @Override
    public void callback(Map<String, Object> info) {
        CapacitorUpdaterPlugin.onDownloadResult((CapacitorUpdaterPlugin) prompt, info);
    }

    @Override
    public void onSuccess(Object resultObj) {
        NativeUpdatePrompt.onUpdateInfoLoaded((NativeUpdatePrompt) prompt, (AppUpdateInfo) resultObj);
    }

    @Override
    public void onFailure(Exception e) {
        NativeUpdatePrompt.onUpdateInfoFailed((NativeUpdatePrompt) prompt, e);
    }
}
