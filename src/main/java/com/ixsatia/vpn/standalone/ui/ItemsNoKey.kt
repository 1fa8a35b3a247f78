package com.ixsatia.vpn.standalone.ui

// Default content type of the profile list items: none.
internal object ItemsNoKey : (Any) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(item: Any) = null
}
