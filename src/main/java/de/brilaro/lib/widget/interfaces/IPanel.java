/*
 * Describes a panel that hands out its view, context, id and names and gets open and close calls.
 */
package de.brilaro.lib.widget.interfaces;

import android.content.Context;
import android.view.View;

public interface IPanel<ResSig extends IPanel.ResultSignal>  {
	/**
	 * Empty marker type that bounds the panel's type parameter.
	 */
	public interface ResultSignal {
		
	}
	
	public void setClickable(boolean b);
	public void onOpen();
	public void onClose();
	
	public int getId();
	
	public void setId(int id);

	public String getName();

	public View getView();

	public Context getContext();

	public String getSubName();
}
