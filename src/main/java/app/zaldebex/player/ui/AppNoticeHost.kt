/*
 * Draws the current AppNotice as a rounded pill near the bottom centre and removes it once its
 * time is up. It only reads AppNotice.current and writes null back, so every post through show()
 * recomposes this host.
 */
package app.zaldebex.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zaldebex.player.ui.main.TvC
import kotlinx.coroutines.delay

/**
 * Shows the notice last posted with [AppNotice.show] at the bottom of the screen, and clears it
 * after its duration.
 */
@Composable
fun AppNoticeHost() {
    // Nothing is composed while no notice is posted, so the full-screen box is absent then.
    val notice = AppNotice.current.value ?: return
    // Keyed on the instance, so posting another notice cancels this wait and starts a fresh delay
    // for the new one.
    LaunchedEffect(notice) {
        delay(AppNotice.durationMillis(notice))
        // The identity check leaves a different notice alone if current has moved on before the
        // delay ends.
        if (AppNotice.current.value === notice) AppNotice.current.value = null
    }
    Box(Modifier.fillMaxSize().padding(bottom = 48.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            text = notice.text,
            color = TvC.Text,
            fontSize = 16.sp,
            modifier = Modifier
                .widthIn(max = 640.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(TvC.Panel)
                .border(1.dp, TvC.PanelBorder, RoundedCornerShape(14.dp))
                .padding(horizontal = 22.dp, vertical = 12.dp),
        )
    }
}
