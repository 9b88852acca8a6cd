/*
 * A block's Swing view that takes isometric offsets and exposes its component.
 */
package domino.ui;

import javax.swing.JComponent;

public interface JIsoBlock
{

   public void setIsoOffsets(int xOffset, int yOffset);

   public JComponent toJComponent();
}
