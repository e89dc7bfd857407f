/*
 * Stand-in for the platform's credential service (android.credentials.CredentialManager) under
 * Robolectric, where no credential provider ever answers. It is a plain Robolectric shadow, listed in
 * src/test/resources/robolectric.properties, so it is in force for every run of the app under
 * Robolectric. It answers every credential request as a device with no Google account would: a "no
 * credential" error, which GoogleSignIn maps to NoAccount. It hands out no token.
 */
package stubs;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class NoAccountCredentialManager {

    @Implementation
    protected void getCredential(
            Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "No account on this device")));
    }
}
