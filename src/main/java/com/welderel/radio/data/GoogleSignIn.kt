/*
 * Wraps one Credential Manager request for a Google ID token into four outcomes: a token, a
 * cancellation, no usable account, or unavailability. requestToken builds a Google ID option, asks
 * the platform for a credential, checks its type and reads the token from it. Every exception but
 * the caller's cancellation is mapped to one of the result objects.
 */
package com.welderel.radio.data

import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import kotlin.coroutines.cancellation.CancellationException

/**
 * "Continue with Google" on Android: asks Credential Manager for a Google ID token minted for
 * `serverClientId`, and reports how the attempt ended.
 */
sealed interface GoogleSignIn {
    /** Signed in. [idToken] is the Google ID token. Never logged. */
    data class Token(val idToken: String) : GoogleSignIn

    /** Dismissed — the user changed their mind. */
    data object Cancelled : GoogleSignIn

    /** No Google account on this device, or it cannot be offered. */
    data object NoAccount : GoogleSignIn

    /** No client id, or the picker failed. */
    data object Unavailable : GoogleSignIn

    companion object {
        private const val TAG = "GoogleSignIn"

        suspend fun requestToken(context: Context, serverClientId: String): GoogleSignIn {
            // Without a client id there is nothing to request a token for.
            if (serverClientId.isBlank()) return Unavailable

            val googleOption = GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                // Every account on the phone, not only the ones already used here.
                .setFilterByAuthorizedAccounts(false)
                // Never hand over an account without the user choosing one.
                .setAutoSelectEnabled(false)
                .build()

            return try {
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption)
                    .build()

                // Suspends until the user finishes with the picker; the same context creates the
                // manager and is passed to the request call.
                val credential = CredentialManager.create(context).getCredential(context, request).credential

                if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                    // A credential kind this was never built to read.
                    Unavailable
                } else {
                    // If the credential data cannot be parsed, the throw reaches the final catch
                    // and becomes Unavailable.
                    Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
                }
            } catch (cancelled: GetCredentialCancellationException) {
                // Both specific exceptions are subclasses of GetCredentialException, so they must
                // be caught before it or they would be reported as Unavailable.
                Cancelled
            } catch (empty: NoCredentialException) {
                NoAccount
            } catch (failed: GetCredentialException) {
                // Only the exception and its type are logged; the token never reaches this path.
                Log.w(TAG, "Google picker failed: ${failed.type}", failed)
                Unavailable
            } catch (stop: CancellationException) {
                // The caller's scope was cancelled: stop with it instead of reporting a failure.
                throw stop
            } catch (failed: Exception) {
                Log.w(TAG, "Google picker failed", failed)
                Unavailable
            }
        }
    }
}
