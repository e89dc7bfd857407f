package com.welderel.radio.widget

/** Configuration for the square/expanded widget instance. */
class WidgetSquareConfigActivity : WidgetConfigBase("square")
