package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A framed menu. When activated, it takes the focus, and shows
 * a submenu if one is available on the selected item.
 *
 * <p>A Menu can be either active or not.</p>
 */
public final class Menu {
    /** The height between two rows of text. */
    private static final int ROW_HEIGHT = 15;

    /** Border size around the menu. */
    private static int PADDING = 5;

    /** Frame tiles, loaded on first use. */
    static TileSheet background = null;

    /** Set when the focus has changed or an item was activated, telling
     * the drawing code that a repaint is needed. */
    public boolean dirty = false;

    /**
     * An inactive menu ignores paint and key calls. A top-level menu becomes inactive when closed
     * with the back key or while empty.
     */
    public boolean active = true;

    /** The canvas the menu is drawn on. */
    private Canvas canvas = null;

    private Vector items;

    /** The menu this menu was opened from as a submenu, or null
     * for the top-level menu. */
    protected Menu parent = null;

    /**
     * The open submenu. While it is set, keys go to it and this menu's rows are drawn grey.
     */
    protected Menu child = null;

    /** Index of the focused item. */
    private short focusIndex = 0;

    /** Number of rows that fit in the menu. */
    private int visibleRows = 0;
    /**
     * Compared with the raw key code, not a game action. Before every key, submenus are given this
     * menu's value.
     */
    private int backKey;

    private int top;
    private int left;
    private int width;
    private int height;
    /**
     * Row of the focused item within the visible window, so the first shown item is focusIndex -
     * scrollOffset.
     */
    private int scrollOffset = 0;

    private MenuListener listener;

    Menu() {
        items = new Vector(10);
        canvas = null;
        listener = null;
        backKey = 2;
        active = true;
        dirty = false;
    }

    private void notifyListener(Menu menu, int index) {
        if (listener != null)
            listener.onItemAction(menu, index);
    }

    /**
     * Add an item to the menu
     *
     * @param item The item to be added
     */
    public final void addItem(MenuItem item) {
        if (item == null)
            return;
        items.addElement(item);
    }

    /**
     * Clear the current pointer to a submenu, for instance on a "back" request.
     */
    public final void clearChild() {
        child = null;
    }

    /**
     * Builds a new menu drawn on the specified canvas.
     *
     * @param canvas the canvas that contains the menu
     * @param left the X position of the upper-left menu bound
     * @param top the Y position of the upper-left menu bound
     * @param right the horizontal length of the menu
     * @param bottom the vertical length of the menu
     * @return the new menu
     */
    public static final Menu create(Canvas canvas, int left, int top, int right, int bottom) {
        Menu menu = new Menu();

        menu.canvas = canvas;
        menu.left = left;
        menu.top = top;
        // right and bottom are stored as width and height, not as edge coordinates.
        menu.width = right;
        menu.height = bottom;
        // A height of 100 with padding 5 gives (100 - 10) / 15 = 6 rows.
        menu.visibleRows = (menu.height - PADDING * 2) / ROW_HEIGHT;

        menu.focusIndex = 0;
        menu.scrollOffset = 0;
        return menu;
    }

    /**
     * Keeps the focus index and scroll offset within the item list
     * and the visible rows, wrapping the focus around at both ends.
     */
    private void clampFocus() {
        // Moving past the last item wraps to the first and scrolls the window back to the top.
        if (focusIndex >= items.size()) {
            focusIndex = 0;
            scrollOffset = 0;
        }

        // The focused row can be at most the last shown row: one less than the smaller of
        // visibleRows and the item count.
        if (scrollOffset >= (visibleRows > items.size() ? items.size() : visibleRows))
            scrollOffset = (visibleRows > items.size() ? items.size() : visibleRows) - 1;

        // Moving above the first item wraps to the last one, which is shown on the bottom row.
        if (focusIndex < 0) {
            focusIndex = (short) (items.size() - 1);
            scrollOffset = (visibleRows > items.size() ? items.size() : visibleRows) - 1;
        }

        // With an empty list or no visible rows, the steps above leave -1.
        if (scrollOffset < 0)
            scrollOffset = 0;
    }

    /**
     * Simple paint method, which paints the menu frame and the items,
     * taking focus into account.
     *
     * @param g the graphics used to draw the menu
     */
    public final void paint(Graphics g) {
        if (active == false)
            return;

        paintFrame(g, left, top, width, height);

        int x = left + PADDING, y = top + PADDING;

        int w = width - PADDING * 2;
        g.setClip(x, y, w, height - PADDING * 2);

        clampFocus();

        int firstRow = focusIndex - scrollOffset;
        int rows = visibleRows;

        if (visibleRows > items.size())
            rows = items.size();

        for (int r = 0; r < rows; r++) {
            if (focusIndex == r + firstRow) {
                // The highlight turns grey while a submenu is open, showing that focus has moved
                // to it.
                if (child != null)
                    g.setColor(0x333333);
                else
                    g.setColor(0x794825);

                g.fillRect(x, y + r * ROW_HEIGHT - 1, w, ROW_HEIGHT);
            }

            if (child == null)
                g.setColor(focusIndex == r + firstRow ? 0xffffff : 0x4d0100);
            else
                g.setColor(0x777777);

            g.setClip(x, y, w, height - PADDING * 2);
            g.drawString(((MenuItem) items.elementAt(firstRow + r)).label, x, y + r * ROW_HEIGHT, Graphics.TOP | Graphics.LEFT);
            // restore initial layer clipping
            g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

            if (listener != null)
                listener.onPaintItem(this, g);
        }

        // The submenu is drawn after this menu's rows, so it lies on top.
        if (child != null)
            child.paint(g);
    }

    /**
     * Paints menu frame, using the TileSheet image found in the
     * MIDlet jar resources.
     *
     * @param g the graphics used to draw the menu
     * @param x the upper-left x coordinate
     * @param y the upper-left y coordinate
     * @param width the width of the frame
     * @param height the height of the frame
     */
    public static final void paintFrame(Graphics g, int x, int y, int width, int height) {
        // One frame sheet is loaded on first use and shared by every menu. Its tiles must be
        // square, because cellWidth sizes both axes.
        if (background == null)
            background = new TileSheet("/d2.png", 12, 12);

        TileSheet sheet = background;

        short cellSize = sheet.cellWidth;
        // One more tile is drawn than fits, and the last row and column are pulled back to end on
        // the edge. For width 100 with 12 pixel tiles: 9 columns, hPadding 8, last column at x +
        // 88.
        int columns = width / cellSize + 1;
        int rows = height / cellSize + 1;

        int hPadding = cellSize - width % cellSize;
        int vPadding = cellSize - height % cellSize;

        int cx = x;
        for (int c = 0; c < columns; c++) {
            int cy = y;

            for (int r = 0; r < rows; r++) {
                // Tile indices: 0, 1 and 2 are the left corner, edge and corner; 3 and 4 are the
                // top and bottom edges; 5, 6 and 7 are the right side; 8 is the fill.
                if (c == 0) {
                    if (r == 0)
                        sheet.drawTile(g, cx, cy, 0, 0);
                    else if (r == rows - 1)
                        sheet.drawTile(g, cx, cy - vPadding, 2, 0);
                    else
                        sheet.drawTile(g, cx, cy, 1, 0);
                } else if (c == columns - 1) {
                    if (r == 0)
                        sheet.drawTile(g, cx - hPadding, cy, 5, 0);
                    else if (r == rows - 1)
                        sheet.drawTile(g, cx - hPadding, cy - vPadding, 7, 0);
                    else
                        sheet.drawTile(g, cx - hPadding, cy, 6, 0);
                } else {
                    if (r == 0)
                        sheet.drawTile(g, cx, cy, 3, 0);
                    else if (r == rows - 1)
                        sheet.drawTile(g, cx, cy - vPadding, 4, 0);
                    else
                        sheet.drawTile(g, cx, cy, 8, 0);
                }

                cy += cellSize;
            }

            cx += cellSize;
        }
    }

    /**
     * The menu must not be empty, since elementAt throws otherwise.
     */
    public final MenuItem getSelectedItem() {
        return ((MenuItem) items.elementAt(focusIndex));
    }

    public final MenuItem getItem(int index) {
        if (index >= items.size())
            return null;

        return (MenuItem) items.elementAt(index);
    }

    public final Menu getParent() {
        return parent;
    }

    /**
     * Handles a key press, forwarding it to the open submenu if any.
     */
    public final void handleKey(int keyCode) {
        if (active == false)
            return;

        // Keys go to the deepest open submenu, and only that menu acts on them.
        if (child == null) {
            // Any key on an empty menu closes it. A submenu detaches from its parent and a
            // top-level menu becomes inactive.
            if (items.size() == 0) {
                if (parent != null) {
                    parent.child = null;
                    parent = null;
                } else {
                    active = false;
                }

                return;
            }

            int gaKey;
            MenuItem item = (MenuItem) items.elementAt(focusIndex);

            // Up and down are tested before the back key, and the back key before right and fire.
            if ((gaKey = canvas.getGameAction(keyCode)) == Canvas.DOWN) {
                focusIndex++;
                // Focus and window row move together. Once clampFocus holds the row on the last
                // shown row, the list scrolls instead.
                scrollOffset++;

                clampFocus();

                dirty = true;
            } else if (gaKey == Canvas.UP) {
                focusIndex--;
                scrollOffset--;

                clampFocus();

                dirty = true;
            } else if (keyCode == backKey) {
                if (parent != null) {
                    parent.child = null;
                    parent = null;
                } else {
                    active = false;
                }
            } else if (gaKey == Canvas.RIGHT) {
                // Right opens the submenu even when it is empty, and that submenu then closes on
                // the next key.
                if (item.type == MenuItem.TYPE_SUBMENU) {
                    notifyListener(this, focusIndex);

                    child = item.submenu;
                    if (child != null)
                        child.parent = this;
                }
            } else if (gaKey == Canvas.FIRE) {
                // The listener runs on every fire before the submenu size is checked, so it may
                // fill the submenu first.
                notifyListener(this, focusIndex);

                if (item.type == MenuItem.TYPE_SUBMENU) {
                    try {
                        // A null submenu throws here and is ignored, and child is then set to
                        // null.
                        if (item.submenu.size() <= 0)
                            return;
                    } catch (Exception e) {
                    }

                    child = item.submenu;

                    if (child != null)
                        child.parent = this;
                }

                dirty = true;
            }
        } else {
            child.setBackKey(backKey);
            child.handleKey(keyCode);
        }
    }

    /**
     * Remove an item from the menu
     *
     * @param item The item to be removed
     */
    public final void removeItem(MenuItem item) {
        items.removeElement(item);

        // Move the focus up unless it is on the first visible row
        if (focusIndex - scrollOffset > 0)
            focusIndex--;
    }

    /**
     * Changes the default used key for back navigation.
     */
    public final void setBackKey(int code) {
        backKey = code;
    }

    /**
     * Register a listener to the Menu, listener will message events
     */
    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * Get the current number of items available in the menu
     * @return The number of items in the menu
     */
    public final int size() {
        return items.size();
    }
}
