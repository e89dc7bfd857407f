package com.welderel.radio.ui

/** The form factor a device is classified as (see [deviceProfileFor]). */
enum class DeviceKind { PHONE, TABLET, TELEVISION, AUTOMOTIVE }
