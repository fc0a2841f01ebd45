/*
 * Stand-in for the device's credential service, android.credentials.CredentialManager, through
 * which androidx.credentials reaches Google's sign-in provider (Play services). That provider is a
 * sign-in service and is not rebuilt here; under Robolectric the framework service never answers.
 * This Robolectric shadow, registered for every run in src/test/resources/robolectric.properties,
 * answers each request on the main looper, as a real service answers later: "no credential",
 * unless a test's own call set [answer] on the shadow of the context's CredentialManager (a new
 * one with each activity, so nothing carries over from one test to the next).
 */
package com.braravel.app.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowCredentialManager {

    /** What the following requests get: a [Credential], a [GetCredentialException], or null for none. */
    var answer: Any? = null

    /** The requests made, oldest first. */
    val requests = mutableListOf<GetCredentialRequest>()

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        requests += request
        val next = answer
        Handler(Looper.getMainLooper()).post {
            executor.execute {
                if (next is Credential) {
                    callback.onResult(GetCredentialResponse(next))
                } else {
                    callback.onError(next as? GetCredentialException
                        ?: GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credential"))
                }
            }
        }
    }
}
