/*
 * Builds a vertical navigation rail for a TV layout: a logo header, a subtitle, the main screens,
 * a small gap, the bottom screens, and a final quit item. Each item counts as selected when any
 * destination in the current navigation hierarchy has that screen's route. Each item's focus
 * requester comes from the supplied map, except Home in the main list, which uses its own
 * requester. Navigation and quitting go back to the caller through onNavigate and onQuit; the rail
 * keeps no state of its own apart from the remembered lambdas and the quit item's requester.
 */
package app.zaldebex.player

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy

import app.zaldebex.legacy5.R

/**
 * focusRequesters must hold every screen in bottomScreens, and every screen in screens other than
 * Home, because getValue throws NoSuchElementException for a missing key.
 */
@Composable
fun MainActivityNavRailContent(
    isError: Boolean,
    subtitle: String,
    screens: List<Screen>,
    bottomScreens: List<Screen>,
    onQuit: () -> Unit,
    contentFocusRequester: FocusRequester?,
    currentDestination: NavDestination?,
    onNavigate: (Screen) -> Unit,
    homeFocusRequester: FocusRequester,
    focusRequesters: Map<Screen, FocusRequester>
) {
    // verticalScroll lets the rail still reach its last items, including Quit, when they don't fit
    // the available height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(vertical = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painterResource(id = R.drawable.zaldebex_icon_uhd),
                contentDescription = "ZALDEBEX",
                modifier = Modifier
                    .size(42.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                "ZALDEBEX",
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // The subtitle switches to the theme's error colour when isError is true, and maxLines = 2
        // keeps a long message from pushing the items down further.
        Text(
            text = subtitle,
            modifier = Modifier.padding(bottom = 5.dp),
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2
        )


        // Checking the whole hierarchy marks a screen selected even when the current destination
        // is nested below its route. A null destination gives null, and "== true" turns that into
        // false.
        screens.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true

            // Keying remember on onNavigate and screen gives each item a lambda that stays the
            // same across recompositions, and a new one only when the callback or the screen
            // changes.
            TvNavigationItem(
                screen = screen,
                selected = selected,
                onClick = remember(onNavigate, screen) { { onNavigate(screen) } },
                focusRequester = when (screen) {
                    // Home is the only screen taken out of the map lookup, so the map needs no
                    // Home entry for the main list.
                    Screen.Home -> homeFocusRequester
                    else -> focusRequesters.getValue(screen)
                },
                onMoveToContent = if (contentFocusRequester != null) {
                    // Keyed on contentFocusRequester so the same lambda is reused across
                    // recompositions; with no requester, items get no onFocus handler at all.
                    remember(contentFocusRequester) { { contentFocusRequester.requestFocus() } }
                } else
                    null
            )
        }

        Spacer(Modifier.height(4.dp))

        bottomScreens.forEach { screen ->
            val selected = currentDestination?.hierarchy?.any { it.route == screen.route } == true

            // Unlike the main list, this list has no Home case, so every bottom screen must be a
            // key in focusRequesters.
            TvNavigationItem(
                screen = screen,
                selected = selected,
                onClick = remember(onNavigate, screen) { { onNavigate(screen) } },
                focusRequester = focusRequesters.getValue(screen),
                onMoveToContent = if (contentFocusRequester != null)
                    remember(contentFocusRequester) {

                        { contentFocusRequester.requestFocus() }
                    }
                else
                    null
            )
        }

        // Quit's requester is created here and kept across recompositions, so the caller has no
        // handle to focus it directly.
        val quitFocusRequester = remember { FocusRequester() }
        // Quit is never marked selected and calls onQuit directly instead of going through
        // onNavigate.
        TvNavigationItem(
            screen = Screen.Quit,
            selected = false,
            onClick = onQuit,
            focusRequester = quitFocusRequester,
            onMoveToContent = if (contentFocusRequester != null)
                remember(contentFocusRequester) {

                    { contentFocusRequester.requestFocus() }
                }
            else
                null
        )
    }
}
