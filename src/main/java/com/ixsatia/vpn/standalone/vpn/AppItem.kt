/*
 * Holds an app's package name, display name, system flag and an icon that may be null.
 */
package com.ixsatia.vpn.standalone.vpn

import androidx.compose.ui.graphics.ImageBitmap

data class AppItem(
    val packageName: String,
    val appName: String,
    val isSystem: Boolean,
    val icon: ImageBitmap?
)
