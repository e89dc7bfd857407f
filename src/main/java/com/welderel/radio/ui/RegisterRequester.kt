/*
 * Lets a no-argument callback trigger the view model's register request.
 */
package com.welderel.radio.ui

internal class RegisterRequester(private val viewModel: RadioViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.requestRegister()
    }
}
