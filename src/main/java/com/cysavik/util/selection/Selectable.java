package com.cysavik.util.selection;

/**
 * A row that shows whether it is selected and whether selection mode is on.
 */
public interface Selectable {
    void setSelected(boolean selected);

    void setActivated(boolean activated);
}
