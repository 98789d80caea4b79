package de.brilaro.lib.widget;

import android.content.Context;
import android.view.View;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.widget.interfaces.IPanel;

import java.util.ArrayList;

/**
 * ViewSwitcher whose switch views come only from panels, keeping the panel list in the same order
 * as the views.
 */
public class PanelSwitcher extends ViewSwitcher
{

	private ArrayList<IPanel<? extends IPanel.ResultSignal>> m_panels = new ArrayList<IPanel<? extends IPanel.ResultSignal>>();

	public PanelSwitcher(Context ctx)
	{
		super(ctx);
	}

	/**
	 * Every panel is added, then the first one is shown; a null or empty array leaves the switcher
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	public PanelSwitcher(Context ctx, IPanel<? extends IPanel.ResultSignal>... panels)
	{
		this(ctx);
		if (panels != null)
		{
			int pl = panels.length;
			for (int i = 0; i < pl; i++)
			{
				addPanel(panels[i]);
			}
			if (pl > 0)
			{
				setPanel(panels[0]);
			}
		}
	}

	/**
	 * The switcher itself always stays non-clickable; the requested value goes to the current
	 * panel only.
	 */
	@Override
	public void setClickable(boolean clickable)
	{
		super.setClickable(false);
		if (getCurrentSwitchView() != null)
		{
			getCurrentPanel().setClickable(clickable);
		}
	}

	/**
	 * Not supported, use {@link #addPanel(IPanel)}
	 */
	@Override
	protected void addSwitchView(View switchView)
	{
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Adds a panel
	 */
	public void addPanel(IPanel<? extends IPanel.ResultSignal> panel)
	{
		super.addSwitchView(panel.getView());
		// The id is the list position, so it matches the view index used by onOpen, onClose and
		// setClickable.
		panel.setId(m_panels.size());
		panel.setClickable(false);
		m_panels.add(panel);
	}

	/**
	 * clear all panels
	 */
	public void removePanels()
	{
		// Panel ids are not reset, so panels added afterwards again start from index 0.
		m_panels.clear();
		super.removeSwitchViews();
	}

	/**
	 * Returns the currently shown panel, or null if the current index is out of bounds.
	 */
	public final IPanel<? extends IPanel.ResultSignal> getCurrentPanel()
	{
		int idx = getIndexOfCurrentSwitchView();
		IPanel panel = null;
		if (idx >= 0 && idx < m_panels.size())
		{
			panel = m_panels.get(idx);
		}
		else
		{
			Log.w(getClass(), "my internal current index is out of bounds: ", idx, " having ", m_panels.size());
		}
		return panel;
	}

	/**
	 * Returns the panel with the given index.
	 */
	protected final IPanel<? extends IPanel.ResultSignal> getPanel(int index)
	{
		return m_panels.get(index);
	}

	/**
	 * calls onOpen() of the panel with the given index
	 */
	@Override
	protected void onOpen(int indexOfView)
	{
		// Throws if indexOfView is outside the panel list.
		m_panels.get(indexOfView).onOpen();
	}

	/**
	 * calls onClose() of the panel with the given index
	 */
	@Override
	protected void onClose(int indexOfView)
	{
		// An index of -1 means no view was open and is logged instead of throwing.
		if (indexOfView == -1)
		{
			Log.w(getClass(), "should close an index of -1");
		}
		else
		{
			m_panels.get(indexOfView).onClose();
		}
	}

	/**
	 * Sets clickable for the given panel {@link IPanel#setClickable(boolean)}
	 * 
	 * @param indexOfView
	 * @param clickable
	 */
	@Override
	protected void setClickable(int indexOfView, boolean clickable)
	{
		m_panels.get(indexOfView).setClickable(clickable);
	}

	/**
	 * Switches to the given panel.
	 */
	protected final void switchPanel(IPanel<? extends IPanel.ResultSignal> newPanel)
	{
		super.switchView(newPanel.getView());
	}

	/**
	 * See {@link ViewSwitcher#switchView(int)}
	 */
	protected final void switchPanel(int indexOfNextPanel)
	{
		super.switchView(indexOfNextPanel);
	}

	/**
	 * See {@link ViewSwitcher#switchViewFast(View)}
	 */
	public final boolean switchPanelFast(IPanel<? extends IPanel.ResultSignal> nextPanel)
	{
		return super.switchViewFast(nextPanel.getView());
	}

	protected void setPanel(IPanel<? extends IPanel.ResultSignal> newPanel)
	{
		super.setSwitchView(newPanel.getView());
	}
	
}
