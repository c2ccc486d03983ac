/*
 * Serves as a pool of small two-argument lambdas chosen by caseId. Most take the composer and the
 * changed flags and emit one fixed piece of UI. Some restart a parameterless composable, and two
 * build the same Glide request options inside a group. One orders pairs, and two pull a field out
 * of their second argument. The instance holds only caseId, so every call with the same id behaves
 * the same way, and the cases share nothing but the two Glide constants.
 */
package app.zaldebex.player.ui;

import androidx.compose.material3.IconKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.AddKt;
import androidx.compose.material.icons.filled.DeleteKt;
import androidx.compose.material.icons.filled.EditKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.Updater;
import androidx.core.math.MathUtils;

import app.zaldebex.player.MainActivityKt;
import app.zaldebex.player.data.local.Playlist;
import app.zaldebex.player.data.local.WatchHistoryItem;
import app.zaldebex.player.ui.channels.ChannelScreenKt;
import app.zaldebex.player.ui.epg.CatchupClockKt;
import app.zaldebex.player.ui.main.TvHomeBodyKt;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;

// Shared two-argument lambda; caseId selects which body runs.
public final class SharedComposableBodies implements Function2 {

    /**
     * Fixed at construction; values outside 0 to 28 reach the default branch.
     */
    public final /* synthetic */ int caseId;

    /**
     * Ignores its arguments and always selects case 1.
     */
    public /* synthetic */ SharedComposableBodies(List list, Function1 function1, MutableState mutableState) {
        this.caseId = 1;
    }

    /**
     * p1 and p2 mean different things in each case. UI cases take the composer and the boxed
     * changed flags, case 4 takes two Pairs, and cases 9 and 24 take an ignored value plus a data
     * object. Wrong types throw ClassCastException at the cast.
     */
    @Override
    public final Object invoke(Object p1, Object p2) {
        // Built before the switch but read only by cases 8 and 11.
        DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.ALL;
        // Both are static constants, so reading them before the switch has no effect on the cases
        // that do not use them.
        DecodeFormat format = DecodeFormat.PREFER_ARGB_8888;
        // Each branch returns from inside its own block, so no case falls through to the next.
        switch (this.caseId) {
            case 0: {
                // p2 is never read here; flag 1 is passed whatever changed value arrived.
                ComposerImpl c = (ComposerImpl) p1;
                // Bit 0 of the changed flags is the force bit, so this restarted call recomposes
                // instead of skipping.
                AppNoticeHostKt.AppNoticeHost(c, RecomposeScopeImplKt.updateChangedFlags(1));
                // Returns Unit like every composable case; only cases 4, 8, 9, 11 and 24 return a
                // value of their own.
                return Unit.INSTANCE;
            }
            case 1: {
                ComposerImpl c = (ComposerImpl) p1;
                // Low bits equal to 2 mean no inputs changed; with the composer allowed to skip,
                // the previous output is reused.
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Opens and at once closes an empty group. The key must stay the same so the
                    // slot table matches on recomposition, and every start needs its end before
                    // return.
                    c.startReplaceableGroup(-2082889936);
                    c.endReplaceableGroup();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                ComposerImpl c = (ComposerImpl) p1;
                // Same restart pattern as case 0, here for StartupScreen.
                MainActivityKt.StartupScreen(c, RecomposeScopeImplKt.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            case 3: {
                ComposerImpl c = (ComposerImpl) p1;
                // Identical to case 0, so ids 0 and 3 render the same notice host.
                AppNoticeHostKt.AppNoticeHost(c, RecomposeScopeImplKt.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            case 4: {
                // Orders pairs by their numeric first component.
                Pair pair = (Pair) p1;
                Pair pair2 = (Pair) p2;
                // longValue drops fractions, so first components 2.9 and 2 compare equal; the
                // second components of the pairs are never read.
                long first = ((Number) pair.getFirst()).longValue();
                long second = ((Number) pair2.getFirst()).longValue();
                // Long.compare gives a negative, zero or positive result. First components 3 and
                // 10 give a negative one, so the first pair sorts before the second.
                return Long.compare(first, second);
            }
            case 5: {
                ComposerImpl c = (ComposerImpl) p1;
                // Cases 5, 6 and 7 follow case 0's restart pattern, each for a composable that
                // takes no arguments of its own.
                ChannelScreenKt.PreviewUnavailable(c, RecomposeScopeImplKt.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            case 6: {
                ComposerImpl c = (ComposerImpl) p1;
                ChannelScreenKt.BackHint(c, RecomposeScopeImplKt.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            case 7: {
                ComposerImpl c = (ComposerImpl) p1;
                // HeaderClock is restarted the same way and receives nothing from this call but
                // the composer and flag 1.
                CatchupClockKt.HeaderClock(c, RecomposeScopeImplKt.updateChangedFlags(1));
                return Unit.INSTANCE;
            }
            case 8: {
                // Case 8 still takes the composer in p1 and ignores p2; here the composer only
                // brackets the option building in a group.
                ComposerImpl c = (ComposerImpl) p1;
                // The group key differs from case 11, so the two option sets are kept apart in the
                // slot table. The group is ended before the options are returned.
                c.startReplaceableGroup(-283960768);
                // Requests are capped at 960 by 960 pixels. For example, a 1920 by 1080 source
                // fits inside that box as 960 by 540.
                BaseRequestOptions options = (RequestOptions) new RequestOptions().override(960, 960);
                BaseRequestOptions requestOptions = options.transform(new FitCenter());
                // FitCenter only scales, so this is flagged as a scale-only transform.
                requestOptions = requestOptions.fitCenter();
                // ARGB_8888 applies to both still images and GIF frames. DiskCacheStrategy ALL
                // stores both the source data and the transformed result.
                BaseRequestOptions formatOptions = ((RequestOptions) ((RequestOptions) requestOptions)
                        .set(Downsampler.DECODE_FORMAT, format).set(GifOptions.DECODE_FORMAT, format))
                        .diskCacheStrategy(diskCacheStrategy);
                // The casts only narrow the chain's return type back to RequestOptions; a cast
                // copies nothing.
                RequestOptions r = (RequestOptions) formatOptions;
                c.endReplaceableGroup();
                // The options object, not Unit, is this lambda's result, so callers receive a
                // RequestOptions instance.
                return r;
            }
            case 9: {
                // Only the second argument is read. The first is ignored.
                WatchHistoryItem item = (WatchHistoryItem) p2;
                // p2 must be a non-null WatchHistoryItem; its URL is returned as the lambda
                // result.
                return item.getUrl();
            }
            case 10: {
                ComposerImpl c = (ComposerImpl) p1;
                // 7 keeps the force bit and marks the first argument's state bits.
                TvHomeBodyKt.SectionTitle(c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
            }
            case 11: {
                // Case 11 reads p1 as the composer and ignores p2, like case 8.
                ComposerImpl c = (ComposerImpl) p1;
                // Same options as case 8. Only the group key differs.
                c.startReplaceableGroup(1830877378);
                BaseRequestOptions options = (RequestOptions) new RequestOptions().override(960, 960);
                BaseRequestOptions requestOptions = options.transform(new FitCenter());
                requestOptions = requestOptions.fitCenter();
                // Built from a new RequestOptions on each call, so this case shares no options
                // object with case 8.
                BaseRequestOptions formatOptions = ((RequestOptions) ((RequestOptions) requestOptions)
                        .set(Downsampler.DECODE_FORMAT, format).set(GifOptions.DECODE_FORMAT, format))
                        .diskCacheStrategy(diskCacheStrategy);
                RequestOptions r = (RequestOptions) formatOptions;
                c.endReplaceableGroup();
                return r;
            }
            case 12: {
                ComposerImpl c = (ComposerImpl) p1;
                // Cases 12 to 23 and 25 to 28 share this pattern: they skip when nothing changed
                // and otherwise emit one fixed label, icon or empty group. Changed 2 with skipping
                // on reuses the output, while changed 3 has low bits 3 and always emits the label.
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // 6 marks the text argument as static. 131070 sets bits 1 through 16, so every
                    // parameter except the text takes its default.
                    TextKt.MaterialText("LECTEUR SYST\u00c8ME \u00b7 DIRECT", null, 0L, 0L, null, null, null, 0L,
                            null, 0L, 0, false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 13: {
                ComposerImpl c = (ComposerImpl) p1;
                // Case 13 draws an icon rather than text but keeps the same skip check.
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // 48 marks the content description as static. 12 sets bits 2 and 3, so the
                    // modifier and tint take their defaults.
                    TextKt.MaterialIcon(AddKt.getAdd(Icons.Filled.INSTANCE), "Ajouter une playlist", null, 0L, c, 48, 12);
                }
                return Unit.INSTANCE;
            }
            case 14: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // The 6 flag holds because each label is a string literal that never changes
                    // between calls.
                    TextKt.MaterialText("Supprimer la playlist", null, 0L, 0L, null, null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 15: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("Code PIN", null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0,
                            null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 16: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("PIN à 6 chiffres", null, 0L, 0L, null, null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 17: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Same flags as case 13; only the icon and its content description differ.
                    TextKt.MaterialIcon(EditKt.getEdit(Icons.Filled.INSTANCE), "Modifier", null, 0L, c, 48, 12);
                }
                return Unit.INSTANCE;
            }
            case 18: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Case 18 matches case 17 except for the icon and its description.
                    TextKt.MaterialIcon(DeleteKt.getDelete(Icons.Filled.INSTANCE), "Supprimer", null, 0L, c, 48, 12);
                }
                return Unit.INSTANCE;
            }
            case 19: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("Nom de la playlist", null, 0L, 0L, null, null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 20: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("Adresse ou lien Xtream", null, 0L, 0L, null, null, null, 0L, null, 0L, 0,
                            false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 21: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("Utilisateur", null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0, 0,
                            null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 22: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // This longer hint passes the same 131070 mask as the short labels, so it gets
                    // the same defaults.
                    TextKt.MaterialText("Laisser vide pour conserver le mot de passe actuel", null, 0L, 0L, null,
                            null, null, 0L, null, 0L, 0, false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 23: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("Mot de passe", null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false, 0,
                            0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 24: {
                // Only the second argument is read. The first is ignored.
                Playlist playlist = (Playlist) p2;
                // p2 must be a non-null Playlist; its id is returned as the lambda result.
                return playlist.getId();
            }
            case 25: {
                ComposerImpl c = (ComposerImpl) p1;
                // Same skip check as case 1; only the group key tells the two empty groups apart
                // in the slot table.
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Empty group like case 1. The key must stay fixed and the group must be
                    // closed before return.
                    c.startReplaceableGroup(595869194);
                    c.endReplaceableGroup();
                }
                return Unit.INSTANCE;
            }
            case 26: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("Position de la catégorie", null, 0L, 0L, null, null, null, 0L, null,
                            0L, 0, false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 27: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Cases 27 and 28 pass their upper-case labels exactly as written; this call
                    // applies no transform to them.
                    TextKt.MaterialText("ASSOCIER RECALL", null, 0L, 0L, null, null, null, 0L, null, 0L, 0, false,
                            0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            case 28: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    TextKt.MaterialText("ASSOCIER LES TOUCHES DE COULEUR", null, 0L, 0L, null, null, null, 0L, null,
                            0L, 0, false, 0, 0, null, c, 6, 0, 131070);
                }
                return Unit.INSTANCE;
            }
            // Any unlisted caseId renders nothing and only honours the skip check.
            default: {
                ComposerImpl c = (ComposerImpl) p1;
                if ((((Integer) p2).intValue() & 3) == 2 && c.getSkipping()) {
                    // Unlike case 1, no group is opened here, so a call that does not skip adds
                    // nothing of its own to the slot table.
                    c.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * The first argument is ignored. Only caseId is kept.
     */
    public /* synthetic */ SharedComposableBodies(int unused, int caseId) {
        // No other field exists, so instances with the same caseId behave the same whichever
        // constructor built them.
        this.caseId = caseId;
    }

    /**
     * Any int is accepted; an id outside 0 to 28 shows only at invoke, where the default branch
     * runs.
     */
    public /* synthetic */ SharedComposableBodies(int caseId) {
        this.caseId = caseId;
    }

}
