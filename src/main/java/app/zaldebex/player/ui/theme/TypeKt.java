package app.zaldebex.player.ui.theme;

import androidx.compose.material3.Typography;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.unit.TextUnitKt;

/**
 * Default Typography with one custom body style: normal weight, 16sp text on a 24sp line, 0.5sp
 * letter spacing.
 */
public abstract class TypeKt {
    public static final Typography Typography;

    static {
        FontWeight weight = FontWeight.Normal;
        long fontSize = TextUnitKt.getSp(16);
        long lineHeight = TextUnitKt.getSp(24);
        long letterSpacing = TextUnitKt.getSp(0.5);
        TextStyle style = new TextStyle(0L, fontSize, weight, letterSpacing, null, lineHeight, 16645977);
        Typography = new Typography(style, 32255);
    }
}
