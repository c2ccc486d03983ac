/*
 * Gives Java callers material3's Text and Icon as plain top-level composables, grouped under the
 * JVM class name TextKt by the file annotation. Each wrapper accepts the full parameter list but
 * passes on only the text, or the vector and its description, so any colours, sizes or modifiers
 * given are dropped.
 */
@file:JvmName("TextKt")

package app.zaldebex.player.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

// material3's Text and Icon as SharedComposableBodies.java calls them: their compiled names carry a hash
// Java cannot write, so these take the same compiled shape. Every call there gives only the text
// (or the icon and its description); the rest take their defaults through the $default mask.

@Suppress("UNUSED_PARAMETER", "FunctionName")
@Composable
fun MaterialText(
    text: String, modifier: Modifier? = null, color: Long = 0L, fontSize: Long = 0L, fontStyle: Any? = null,
    fontWeight: Any? = null, fontFamily: Any? = null, letterSpacing: Long = 0L, textDecoration: Any? = null,
    lineHeight: Long = 0L, overflow: Int = 0, softWrap: Boolean = true, maxLines: Int = 0, minLines: Int = 0,
    style: Any? = null,
) = Text(text)

/**
 * The null modifier and the tint of 0L are accepted only to keep the call shape, and Icon falls
 * back to its own defaults.
 */
@Suppress("UNUSED_PARAMETER", "FunctionName")
@Composable
fun MaterialIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier? = null, tint: Long = 0L) =
    Icon(imageVector, contentDescription)
