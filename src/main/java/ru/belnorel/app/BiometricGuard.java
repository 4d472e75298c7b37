/*
 * Wraps the AndroidX biometric library for an optional app lock: a stored on/off flag, a
 * capability check and a prompt that reports success or cancellation through callbacks. The check
 * and the prompt allow the same methods, strong biometrics or the device PIN, pattern or password,
 * so they agree on what counts as available.
 */
package ru.belnorel.app;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

final class BiometricGuard {

    private static final String PREFS = "vive_biometric";
    private static final String KEY_ENABLED = "enabled";

    private BiometricGuard() {}

    /**
     * True only when one of the allowed methods can run now; a device with no biometrics but a
     * screen lock still returns true.
     */
    static boolean isHardwareAvailable(Context context) {
        return BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Defaults to false until setEnabled stores a value.
     */
    static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * Needs a FragmentActivity, since BiometricPrompt attaches to its fragment manager; the
     * callbacks run on the main executor, and either Runnable may be null.
     */
    static void requestUnlock(FragmentActivity activity, Runnable onSuccess, Runnable onCancel) {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Vive RP")
                .setSubtitle("Подтвердите вход в приложение")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        if (onSuccess != null) onSuccess.run();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        if (onCancel != null) onCancel.run();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                    }
                });
        prompt.authenticate(promptInfo);
    }
}
