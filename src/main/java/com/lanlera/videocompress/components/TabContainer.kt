/*
 * Draws the home screen's bottom bar: a Surface, optionally raised and topped by a divider,
 * holding a full-width row that the caller fills.
 */
package com.lanlera.videocompress.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The bar at the bottom of the home screen, around its content row. */
object TabContainer {
    @Composable
    fun render(elevated: Boolean, divider: Boolean, content: @Composable RowScope.() -> Unit) {
        // One flag sets both tonal and shadow elevation to 3 dp, or both to none.
        Surface(tonalElevation = if (elevated) 3.dp else 0.dp, shadowElevation = if (elevated) 3.dp else 0.dp) {
            if (divider) HorizontalDivider()
            // Padding keeps the row clear of the system navigation bar, plus 8 dp at the sides;
            // children are centred vertically.
            Row(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = content
            )
        }
    }
}
