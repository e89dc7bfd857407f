/*
 * A Compose disposal handle that detaches the held observer from the owner's lifecycle, so it gets
 * no more lifecycle callbacks once the effect ends.
 */
package com.welderel.radio.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverRemover(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
