package app.zaldebex.player.ui.settings;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotMutationPolicy;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.SnapshotStateMap;
import androidx.compose.ui.focus.FocusRequester;

import app.zaldebex.player.utils.ItemMappers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

/**
 * Cursor and focus state for the rows of a TV settings screen, with row positions and actions.
 */
public final class TvSettingsRows {
    /** Key of the active row, or null. */
    public final MutableState cursorState;
    /**
     * Starts false; like cursor, it uses NeverEqualPolicy.
     */
    public final MutableState focusedState;
    public final SnapshotStateMap positions = new SnapshotStateMap();
    /**
     * A plain HashMap, so Compose does not observe changes here, unlike positions.
     */
    public final HashMap actions = new HashMap();
    /** The storage row's clear-cache button; rows below it go up to it. */
    public final FocusRequester clearCacheButton = new FocusRequester();

    public TvSettingsRows() {
        // With NeverEqualPolicy, writing the same value again still counts as a change and
        // notifies readers.
        SnapshotMutationPolicy neverEqualPolicy = SnapshotStateKt.neverEqualPolicy();
        // The cursor starts null, meaning no active row.
        this.cursorState = SnapshotStateKt.mutableStateOf(null, neverEqualPolicy);
        this.focusedState = SnapshotStateKt.mutableStateOf(Boolean.FALSE, neverEqualPolicy);
    }

    public final String getCursor() {
        return (String) this.cursorState.getValue();
    }

    public final boolean getFocused() {
        return ((Boolean) this.focusedState.getValue()).booleanValue();
    }

    /** Row keys sorted by their registered positions. */
    public final ArrayList ordered() {
        // Reading positions here subscribes a composing caller to later position changes.
        Set entries = this.positions.getEntries();
        // Positions are (row, column) pairs: by the first, then by the second.
        Function1[] selectors = {entry -> (Comparable) ((kotlin.Pair) ((Map.Entry) entry).getValue()).getFirst(), new ItemMappers(1)};
        Iterable sortedWith = CollectionsKt.sortedWith(entries, ComparisonsKt.compareBy(selectors));
        // Presized to the entry count, since sortedWith returns a list.
        ArrayList rowKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(sortedWith, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>) sortedWith) {
            // Keys must be Strings; any other key throws ClassCastException.
            rowKeys.add((String) entry.getKey());
        }
        return rowKeys;
    }

    /**
     * Setting the current key again still notifies observers because of NeverEqualPolicy.
     */
    public final void setCursor(String rowKey) {
        this.cursorState.setValue(rowKey);
    }
}
