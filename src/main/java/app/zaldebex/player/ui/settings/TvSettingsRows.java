package app.zaldebex.player.ui.settings;

import androidx.compose.runtime.NeverEqualPolicy;
import androidx.compose.runtime.ParcelableSnapshotMutableState;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.snapshots.SnapshotMapKeySet;
import androidx.compose.runtime.snapshots.SnapshotStateMap;

import app.zaldebex.player.ui.MainViewModel$Newest$$ExternalSyntheticLambda1;
import app.zaldebex.player.ui.series.SeriesScreenKt$$ExternalSyntheticLambda10;
import app.zaldebex.player.utils.ProviderLine$$ExternalSyntheticLambda0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt__IterablesKt;
import kotlin.jvm.functions.Function1;

/**
 * Cursor and focus state for the rows of a TV settings screen, with row positions and actions.
 */
public final class TvSettingsRows {
    /** Key of the active row, or null. */
    public final ParcelableSnapshotMutableState cursor$delegate;
    /**
     * Starts false; like cursor, it uses NeverEqualPolicy.
     */
    public final ParcelableSnapshotMutableState focused$delegate;
    public final SnapshotStateMap positions = new SnapshotStateMap();
    /**
     * A plain HashMap, so Compose does not observe changes here, unlike positions.
     */
    public final HashMap actions = new HashMap();

    public TvSettingsRows() {
        // With NeverEqualPolicy, writing the same value again still counts as a change and
        // notifies readers.
        NeverEqualPolicy neverEqualPolicy = NeverEqualPolicy.INSTANCE$2;
        // The cursor starts null, meaning no active row.
        this.cursor$delegate = Updater.mutableStateOf(null, neverEqualPolicy);
        this.focused$delegate = Updater.mutableStateOf(Boolean.FALSE, neverEqualPolicy);
    }

    public final String getCursor() {
        return (String) this.cursor$delegate.getValue();
    }

    public final boolean getFocused() {
        return ((Boolean) this.focused$delegate.getValue()).booleanValue();
    }

    /** Row keys sorted by their registered positions. */
    public final ArrayList ordered() {
        // Reading positions here subscribes a composing caller to later position changes.
        SnapshotMapKeySet entries = this.positions.entries;
        Function1[] selectors = {new SeriesScreenKt$$ExternalSyntheticLambda10(29), new ProviderLine$$ExternalSyntheticLambda0(1)};
        Iterable sortedWith = CollectionsKt.sortedWith(entries, new MainViewModel$Newest$$ExternalSyntheticLambda1(2, selectors));
        // Presized to the entry count, since sortedWith returns a list.
        ArrayList arrayList = new ArrayList(CollectionsKt__IterablesKt.collectionSizeOrDefault(sortedWith, 10));
        for (Map.Entry entry : (Iterable<Map.Entry>) sortedWith) {
            // Keys must be Strings; any other key throws ClassCastException.
            arrayList.add((String) entry.getKey());
        }
        return arrayList;
    }

    /**
     * Setting the current key again still notifies observers because of NeverEqualPolicy.
     */
    public final void setCursor(String str) {
        this.cursor$delegate.setValue(str);
    }
}
