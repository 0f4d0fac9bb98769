/*
 * Turns an item content-type function into an index-based one; i must be within items.
 */
package fr.dorsaza.app.ui

private class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
