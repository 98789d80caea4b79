/*
 * Shows a picker strip above the panels of PanelSwitcher, listing each panel's name, with an
 * optional title line in front of it. Picking an entry switches to the panel at that position and
 * then tells the registered OnPanelChangedListener. The picker list is rebuilt from the current
 * panels at construction, in removePanels and in invalidatePicker. After the children are drawn, a
 * coloured band is painted from the top down to the picker's bottom edge, and the title and picker
 * are drawn again over it.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.brilaro.lib.modview.widgets.MVW_Wheelspinner;
import de.brilaro.lib.widget.interfaces.IPanel;
import de.brilaro.lib_wdy_1.R;

import java.util.ArrayList;

public class PickerPanelSwitcher extends PanelSwitcher
{
    public interface OnPanelChangedListener
    {
        public void onPanelChanged(IPanel<? extends IPanel.ResultSignal> panel, int index);
    }
    
    /**
     * Holds one entry per panel, in panel order, so an entry's position is also that panel's
     * index.
     */
    private TextPicker m_tpPanels;
    
    private OnPanelChangedListener m_listener;
    
    private String mComboTitle;
    private TextView m_tvComboTitle = null;
    
    /**
     * Left and top stay 0; onLayout sets right and bottom, so the band is empty until the first
     * layout.
     */
    private Rect m_rTopBG;
    private Paint m_pTopBG;

    public PickerPanelSwitcher(Context ctx, IPanel<? extends IPanel.ResultSignal>[] panels, String comboTitle)
    {
        super(ctx, panels);
        mComboTitle = comboTitle;
        m_tpPanels = new TextPicker(ctx);
        setupPicker(m_tpPanels);
        
        addPicker();
        
        m_rTopBG = new Rect(0,0,0,0);
        m_pTopBG = new Paint();
        // Starts transparent, so the band shows nothing until setTopBackgroundColor is called.
        m_pTopBG.setColor(Color.TRANSPARENT);
    }

    public void setOnPanelChangedListener(OnPanelChangedListener l)
    {
        m_listener = l;
    }
    
    public void setTopBackgroundColor(final int color)
    {
        m_pTopBG.setColor(color);
    }
    
    @Override
    public void setClickable(boolean clickable) {
    	super.setClickable(clickable);
    	// Guards against calls that arrive before the constructor has created the picker.
    	if(m_tpPanels != null) {
    		m_tpPanels.setClickable(clickable);
    	}
    }
    
    private void addPicker()
    {
        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        // Uses this view's own size if layout params are already set, otherwise MATCH_PARENT by
        // WRAP_CONTENT.
        final ViewGroup.LayoutParams myLP = getLayoutParams();
        if (myLP != null)
        {
            w = myLP.width;
            h = myLP.height;
        }

        final ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(w, h);
        mlp.bottomMargin = ViewHelper.dipToPix(getContext(), 8);
        // Index 0 puts the picker before the panel views; a title added next at index 0 goes in
        // front of the picker.
        addView(m_tpPanels, 0, mlp);
        
        if(mComboTitle != null && mComboTitle.length() > 0)
        {            
        	m_tvComboTitle = new TextView(getContext());
        	m_tvComboTitle.setText(mComboTitle);
        	addView(m_tvComboTitle, 0, 
        			new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        
    }
    
    @Override
    public void removePanels()
    {
        // Afterwards the picker list is rebuilt from the panels that remain and the picker is
        // added again.
        super.removePanels();
        
        setupPicker(m_tpPanels);
        addPicker();
    }
    
    public void invalidatePicker()
    {
        setupPicker(m_tpPanels);
    }
    
    private void setupPicker(TextPicker picker)
    {
        // The old listener is detached while the adapter and selection are replaced, and a new one
        // is attached only at the end.
        picker.setOnItemSelectedListener(null);
        ArrayList<String> items = new ArrayList<String>();
        final int pl = count();
        for (int i=0; i<pl; ++i)
        {
            items.add(getPanel(i).getName());
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item, items);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        picker.setAdapter(aa);

        final int currentSel = getIndexOfCurrentSwitchView();
        // Restores the selection only if the current index is still in the list: with 3 panels and
        // current index 2, entry 2 is selected, but with 2 entries it is skipped.
        if (currentSel < picker.getAdapter().getCount())
        {
            picker.setSelection(currentSel);
        }
        picker.setOnItemSelectedListener(new MVW_Wheelspinner.OnItemClickedListener()
        {
            @Override
            public void onSelectedItemClicked(Adapter adapter, int position)
            {          	
                // Choosing the entry already shown does nothing, so the listener fires only on a
                // real change.
                if (position != getIndexOfCurrentSwitchView())
                {  
                    switchPanel(position);
                    if (m_listener != null)
                    {
                        m_listener.onPanelChanged(getPanel(position), position);
                    }                     
                }                           
            }

            @Override
            public void onItemClicked(Adapter adapter, int position)
            {
            }            
        });
    }

    protected void setSelection(IPanel<? extends IPanel.ResultSignal> panel)
    {
        // Uses the panel's id directly as the picker position.
        m_tpPanels.setSelection(panel.getId());
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom)
    {        
        super.onLayout(changed, left, top, right, bottom);
        m_rTopBG.right = right;
        m_rTopBG.bottom = m_tpPanels.getBottom();
    }

    /**
     * The band is drawn after the children and covers them, so the title and picker are drawn
     * again on top of it, with the picker shifted down to its own top.
     */
    @Override
    protected void dispatchDraw(Canvas canvas)
    {               
        super.dispatchDraw(canvas);        
        canvas.drawRect(m_rTopBG, m_pTopBG);
        
        if(m_tvComboTitle != null)
        {        	
        	m_tvComboTitle.draw(canvas);
        }
        canvas.translate(0, m_tpPanels.getTop());
        m_tpPanels.draw(canvas);

    }
}
