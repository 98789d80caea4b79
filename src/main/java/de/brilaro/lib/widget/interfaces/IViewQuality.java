/*
 * Lets a view switch its drawing to a fast mode.
 */
package de.brilaro.lib.widget.interfaces;

public interface IViewQuality {
	
	public abstract void setFastDraw(boolean fastDraw);
}
