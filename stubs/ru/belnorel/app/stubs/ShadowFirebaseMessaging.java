/*
 * Stand-in for the token that Google Play services issues on a device, which Robolectric's host
 * lacks: FirebaseMessaging.getToken() answers with the token set by HostApplication.deviceToken.
 * While none is set, Firebase's own getToken runs and fails here as without Play services.
 * Registered for runs and tests in robolectric.properties.
 */
package ru.belnorel.app.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    static volatile String token;

    @RealObject
    private FirebaseMessaging realObject;

    @Implementation
    public Task<String> getToken() {
        String issued = token;
        return issued != null ? Tasks.forResult(issued)
                : reflector(FirebaseMessagingReflector.class, realObject).getToken();
    }

    @Resetter
    public static void reset() {
        token = null;
    }

    @ForType(FirebaseMessaging.class)
    interface FirebaseMessagingReflector {
        @Direct
        Task<String> getToken();
    }
}
