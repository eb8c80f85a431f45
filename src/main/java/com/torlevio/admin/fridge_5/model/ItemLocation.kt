/*
 * Pairs an item with the container and bracket names that locate it.
 */
package com.torlevio.admin.fridge_5.model

data class ItemLocation(
        var item: Item,
        var container: String,
        var bracket: String
)
