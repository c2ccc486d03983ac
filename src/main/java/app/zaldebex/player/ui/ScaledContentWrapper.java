/*
 * Lets one Function2 class serve as many composable lambdas. The constructor fixes caseId and
 * content, and invoke runs the chosen body when it is called with the composer and the changed
 * flags. Wrapper cases restart a scaling or theme composable around content, while direct cases
 * run content themselves.
 */
package app.zaldebex.player.ui;

import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import app.zaldebex.player.ui.main.TvHomeBodyKt;
import app.zaldebex.player.ui.player.PlayerScreenKt;
import app.zaldebex.player.ui.theme.ThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Composable wrappers around a content lambda; caseId selects which body runs.
public final class ScaledContentWrapper implements Function2 {

    /**
     * Never changes after construction; values other than 0 to 9, negatives included, reach the
     * theme wrapper in the default branch.
     */
    public final /* synthetic */ int caseId;

    /**
     * The lambda every branch renders; wrapper branches pass it on as their content argument.
     */
    public final /* synthetic */ ComposableLambdaImpl content;

    public /* synthetic */ ScaledContentWrapper(ComposableLambdaImpl composableLambdaImpl, int caseId) {
        this.caseId = caseId;
        this.content = composableLambdaImpl;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 must be the composer and p2 the boxed changed flags; other types throw
        // ClassCastException here.
        ComposerImpl c = (ComposerImpl) p1;
        Integer changed = (Integer) p2;
        // Cases 0 and 1 run the same body. Even cases that call content directly use the skip
        // check; odd ones restart a wrapper with flags 7.
        switch (this.caseId) {
            case 0:
                // 7 keeps the force bit set, so the restarted wrapper recomposes, and marks the
                // state bits of the content argument.
                WgmScaleKt.WgmScaledDensity((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                // Every branch returns at once, so no case falls through into the next.
                return Unit.INSTANCE;
            case 1:
                WgmScaleKt.WgmScaledDensity((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
            case 2:
                // Low two bits equal to 2 mean no argument changed. Changed 6 (binary 110) has low
                // bits 2, so with the composer skipping the old output stays, while changed 1 runs
                // content.
                if ((changed.intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Content is called with changed 0, which marks no argument state, so it
                    // decides for itself whether to skip.
                    content.invoke(c, Integer.valueOf(0));
                }
                return Unit.INSTANCE;
            case 3:
                // Cases 3, 5, 7 and 9 repeat case 0's call shape with a different wrapper around
                // the same content.
                WgmScaleKt.TvWindowScaled((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
            case 4:
                if ((changed.intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Unlike cases 2, 6 and 8, content receives 6 as its changed flags.
                    content.invoke(c, Integer.valueOf(6));
                }
                return Unit.INSTANCE;
            case 5:
                TvHomeBodyKt.HomeScaled((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
            case 6:
                if ((changed.intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    // Same skip check as case 2; content again decides its own skipping.
                    content.invoke(c, Integer.valueOf(0));
                }
                return Unit.INSTANCE;
            case 7:
                TvHomeBodyKt.TvScaled720((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
            case 8:
                if ((changed.intValue() & 3) == 2 && c.getSkipping()) {
                    c.skipToGroupEnd();
                } else {
                    content.invoke(c, Integer.valueOf(0));
                }
                return Unit.INSTANCE;
            case 9:
                PlayerScreenKt.Scaled720((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
            default:
                // Every caseId not listed falls through to the theme wrapper.
                ThemeKt.ZaldeBexTheme((Function2) content, c, RecomposeScopeImplKt.updateChangedFlags(7));
                return Unit.INSTANCE;
        }
    }

    /**
     * The middle argument is ignored. This builds the same object as the two-argument constructor.
     */
    public /* synthetic */ ScaledContentWrapper(ComposableLambdaImpl composableLambdaImpl, int unused, int caseId) {
        this.caseId = caseId;
        this.content = composableLambdaImpl;
    }

}
