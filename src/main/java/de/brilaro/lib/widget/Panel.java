/*
 * Base for panels that pair a context and a name with a content view, a result signal and an
 * index. The index stays -1 until setId assigns it, and every view passed to setView is made
 * non-clickable. The two-argument constructor leaves the view null until a subclass calls setView.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import de.brilaro.lib.widget.interfaces.IPanel;

public abstract class Panel<ResSig extends IPanel.ResultSignal>
		implements
			IPanel<ResSig>
{
	protected Context m_ctx;
	protected View m_view;
	private int m_index = -1;
	private ResSig m_resSignal = null;
	private String m_name;

	protected Panel(Context ctx, String name)
	{
		m_ctx = ctx;
		m_name = name;
	}

	public Panel(Context ctx, String name, int id)
	{
		m_ctx = ctx;
		m_name = name;
		LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null root means the layout params of the layout's root element are not
		// applied.
		View v = li.inflate(id, null);
		setView(v);
		m_view.setClickable(false);
	}

	public Panel(Context ctx, String name, View view)
	{
		m_ctx = ctx;
		m_name = name;
		setView(view);
		m_view.setClickable(false);
	}

	@Override
	public void onOpen()
	{
	}

	@Override
	public void onClose()
	{
	}

	protected void setView(View v)
	{
		m_view = v;
		m_view.setClickable(false);
	}

	@Override
	public Context getContext()
	{
		return m_ctx;
	}

	public void setResultSignal(ResSig resSignal)
	{
		m_resSignal = resSignal;
	}

	protected ResSig getResSig()
	{
		return m_resSignal;
	}

	@Override
	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		// A null name is ignored and the previous name is kept.
		if (name != null)
		{
			m_name = name;
		}
	}

	@Override
	public String getSubName()
	{
		return null;
	}

	@Override
	public View getView()
	{
		return m_view;
	}

	@Override
	public void setId(int index)
	{
		m_index = index;
	}

	@Override
	public int getId()
	{
		return m_index;
	}

}
