/*
 * Value for one settings section: an icon, a title and a description. Equality compares title,
 * then icon, then description. Icon equality is whatever ImageVector.equals defines.
 */
package app.zaldebex.player.ui.settings;

import androidx.compose.ui.graphics.vector.ImageVector;

public final class SettingSection {
    public final ImageVector icon;
    public final String description;
    public final String title;

    /**
     * The argument order is icon, title, description, while the fields are declared icon,
     * description, title. Swapping the two strings still compiles.
     */
    public SettingSection(ImageVector icon, String title, String description) {
        this.title = title;
        this.icon = icon;
        this.description = description;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof SettingSection)) {
                return false;
            }
            SettingSection settingSection = (SettingSection) obj;
            if (!this.title.equals(settingSection.title) || !this.icon.equals(settingSection.icon) || !this.description.equals(settingSection.description)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        int hashCode = this.title.hashCode();
        // Computed as (title × 31 + icon) × 31 + description, the same field order that equals and
        // toString use. A null title, icon or description throws NullPointerException here.
        return this.description.hashCode() + ((this.icon.hashCode() + (hashCode * 31)) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("SettingSection(title=");
        sb.append(this.title);
        sb.append(", icon=");
        sb.append(this.icon);
        sb.append(", description=");
        sb.append(this.description);
        sb.append(")");
        return sb.toString();
    }
}
