/*
 * Turns an item key function into an index-based one; i must index items.
 */
package fr.dorsaza.app.ui

private class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
