/*
 * Holds one category's total as a Long with a whole-number percent; categoryId may be null.
 */
package fr.dorsaza.core

data class CategoryTotal(val categoryId: String?, val name: String, val total: Long, val percent: Int)
