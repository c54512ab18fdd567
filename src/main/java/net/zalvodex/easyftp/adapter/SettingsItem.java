package net.zalvodex.easyftp.adapter;

/**
 * One row of the settings list. A header row shows only its label. iconName is an icomoon name,
 * several names joined by "|" of which position picks the one shown, or the name of a drawable.
 */
public class SettingsItem {
    private int id;
    private String iconName;
    private boolean header;
    private String label;
    private String hint;
    private boolean clickable;
    private int position;

    public SettingsItem(int id, String iconName, boolean header, String label, String hint, boolean clickable, int position) {
        this.id = id;
        this.iconName = iconName;
        this.header = header;
        this.label = label;
        this.hint = hint;
        this.clickable = clickable;
        this.position = position;
    }

    public int getId() {
        return id;
    }

    public String getIconName() {
        return iconName;
    }

    /**
     * True for a section header (SettingsAdapter draws it with list_header_settings).
     */
    public boolean isHeader() {
        return header;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }

    /**
     * True when a tap on the row opens its setting.
     */
    public boolean isClickable() {
        return clickable;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Icomoon names start with "icon_"; any other name, such as "ic_launcher_esmb", is a drawable.
     */
    public boolean isExternal() {
        return !iconName.startsWith("icon_");
    }
}
