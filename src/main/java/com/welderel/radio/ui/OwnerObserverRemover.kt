/*
 * Returned from a Compose DisposableEffect, it removes the stored observer from the owner's
 * lifecycle on disposal, so lifecycle events stop reaching that observer.
 */
package com.welderel.radio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OwnerObserverRemover(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
