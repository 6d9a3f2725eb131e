package ee.talteza.capacitor_updater;

import java.util.Map;

/**
 * Implements the success, failure and {@link Callback} listener types in
 * one class; the success and failure paths go to {@link NativeUpdatePrompt},
 * the callback to {@link CapacitorUpdaterPlugin}.
 */
public final class NativeUpdatePromptHandler implements m3.f_2, m3.e_2, Callback {

    /**
     * prompt must be a CapacitorUpdaterPlugin for callback but a NativeUpdatePrompt for g and p.
     * The wrong type throws ClassCastException.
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
    public void g(Object resultObj) {
        NativeUpdatePrompt.onUpdateInfoLoaded((NativeUpdatePrompt) prompt, (n3.a_2) resultObj);
    }

    @Override
    public void p(Exception e) {
        NativeUpdatePrompt.onUpdateInfoFailed((NativeUpdatePrompt) prompt, e);
    }
}
