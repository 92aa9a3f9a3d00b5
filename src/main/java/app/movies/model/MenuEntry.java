/*
 * A node in a menu tree: a key given at construction, which has no setter, plus a label, an
 * optional url and selected, checked and hidden flags that are all set later through plain
 * setters. Entries nest to any depth through their list of child entries.
 */
package app.movies.model;

import java.util.ArrayList;

public class MenuEntry {

    private String label;
    private String key;
    private boolean selected;
    private boolean checked;
    private boolean hidden;
    private String url;
    /**
     * Null until setChildren is called, so getChildren can return null and callers must check
     * before iterating.
     */
    private ArrayList<MenuEntry> children;

    public MenuEntry(String key) {
        this.key = key;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public ArrayList<MenuEntry> getChildren() {
        return children;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setChildren(ArrayList<MenuEntry> children) {
        this.children = children;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
