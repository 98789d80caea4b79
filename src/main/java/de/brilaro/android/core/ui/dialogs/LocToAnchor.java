package de.brilaro.android.core.ui.dialogs;

/**
 * Where a dialog appears relative to its anchor view.
 */
public enum LocToAnchor {
    /**
     * The default builder puts the dialog's top left corner at the anchor's left edge, just under
     * its bottom.
     */
    BELOW
}
