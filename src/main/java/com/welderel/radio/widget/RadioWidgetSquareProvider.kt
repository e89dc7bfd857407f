package com.welderel.radio.widget

import android.content.Context
import com.welderel.radio.R

/** The square widget; drawing is shared with the regular one in [RadioWidgetBase]. */
class RadioWidgetSquareProvider : RadioWidgetBase(KIND, R.layout.widget_radio_square) {
    companion object {
        /** As [WidgetSquareConfigActivity] passes it. */
        const val KIND = "square"

        fun refresh(context: Context) =
            RadioWidgetBase.refresh(context, RadioWidgetSquareProvider::class.java, KIND, R.layout.widget_radio_square)
    }
}
