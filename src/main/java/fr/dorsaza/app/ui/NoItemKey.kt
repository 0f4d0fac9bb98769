/*
 * A key function that maps every item, whatever it is, to null.
 */
package fr.dorsaza.app.ui

private object NoItemKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
