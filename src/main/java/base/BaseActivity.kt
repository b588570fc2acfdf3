package base

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import kotlin.reflect.KClass

/** Base of the Compose screens (smallest form; H1 owns the full class). */
open class BaseActivity : AppCompatActivity() {

    /** The screens look up views their layout always has. */
    override fun <T : View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    @Composable
    fun TopAppBarCompat(kClass: KClass<*>) = TopAppBarCompat(title.toString(), kClass)

    /** A top bar with the title and a back arrow that closes the screen. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun TopAppBarCompat(title: String, kClass: KClass<*>) {
        TopAppBar(title = { Text(title) }, navigationIcon = {
            IconButton(onClick = { finish() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        })
    }
}
