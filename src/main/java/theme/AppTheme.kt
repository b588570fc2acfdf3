package theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** The app's Compose theme (smallest form; H1 owns the full one). */
@Composable
fun AppTheme(dark: Boolean, dynamic: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}

/** AppTheme with a surface behind the content (smallest form; H1 owns the full one). */
@Composable
fun ContentSurface(dark: Boolean, dynamic: Boolean, content: @Composable () -> Unit) {
    AppTheme(dark, dynamic) {
        androidx.compose.material3.Surface(content = content)
    }
}
