/*
 * Builds the Material 3 Typography that ZaldeBexTheme installs, once, when the class is first
 * loaded. The static block makes the custom TextStyle through ThemeKt.textStyle and copies every
 * other style from a default Typography.
 */
package app.zaldebex.player.ui.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

/**
 * Default Typography with one custom body style: normal weight, 16sp text on a 24sp line, 0.5sp
 * letter spacing.
 */
public abstract class AppTypography {
    /**
     * Assigned exactly once in the static initializer below and read by the theme.
     */
    public static final Typography Typography;

    static {
        FontWeight weight = FontWeight.Companion.getNormal();
        long fontSize = TextUnitKt.getSp(16);
        long lineHeight = TextUnitKt.getSp(24);
        long letterSpacing = TextUnitKt.getSp(0.5);
        // TextStyle's constructors take inline TextUnits, so Java builds it through ThemeKt.
        TextStyle style = ThemeKt.textStyle(weight, fontSize, lineHeight, letterSpacing);
        Typography d = new Typography();
        // The custom style goes in the tenth slot, bodyLarge; the other fourteen arguments are the
        // default instance's styles, in the constructor's order.
        Typography = new Typography(d.getDisplayLarge(), d.getDisplayMedium(), d.getDisplaySmall(),
                d.getHeadlineLarge(), d.getHeadlineMedium(), d.getHeadlineSmall(), d.getTitleLarge(),
                d.getTitleMedium(), d.getTitleSmall(), style, d.getBodyMedium(), d.getBodySmall(),
                d.getLabelLarge(), d.getLabelMedium(), d.getLabelSmall());
    }
}
