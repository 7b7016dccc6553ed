package game.ui;

/**
 * A simple menu item, either a plain item or an entry leading
 * to a submenu.
 */
public final class MenuItem {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SUBMENU = 1;

    protected String label = "";
    protected int type = TYPE_ITEM;
    protected Menu submenu = null;

    public int state = 0;

    public MenuItem(String label, int type) {
        // A null label keeps the empty label and TYPE_ITEM, and the given type is ignored.
        if (label == null)
            return;
        this.label = label;
        this.type = type;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * Attaching a submenu also activates it. Passing null turns the entry back into a plain item.
     */
    public final void setSubmenu(Menu menu) {
        submenu = menu;

        if (submenu != null) {
            submenu.active = true;
            type = TYPE_SUBMENU;
        } else {
            type = TYPE_ITEM;
        }
    }
}
