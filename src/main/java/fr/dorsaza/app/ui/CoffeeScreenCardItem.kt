/*
 * Wraps CoffeeScreenCardContent in a Material 3 Card stretched to full width; the LazyItemScope
 * receiver limits it to lazy list items.
 */
package fr.dorsaza.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.CoffeeScreenCardItem(
    context: Context,
) {
    Card(modifier = Modifier.fillMaxWidth()) { CoffeeScreenCardContent(context = context) }
}
