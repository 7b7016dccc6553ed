/*
 * Callbacks Menu invokes when an item is activated and after each visible row is drawn.
 */
package game.ui;

import javax.microedition.lcdui.Graphics;

public interface MenuListener {
	public void onItemAction(Menu menu, int index);
	/**
	 * Called once per drawn row, after its label, with the clip reset to the whole canvas.
	 */
	public void onPaintItem(Menu menu, Graphics g);
}
