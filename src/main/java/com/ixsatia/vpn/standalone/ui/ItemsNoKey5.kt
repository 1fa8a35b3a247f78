package com.ixsatia.vpn.standalone.ui

// Default content type of the list items: none.
internal object ItemsNoKey5 : kotlin.jvm.functions.Function1<Any, Nothing?> {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(item: Any) = null
}
