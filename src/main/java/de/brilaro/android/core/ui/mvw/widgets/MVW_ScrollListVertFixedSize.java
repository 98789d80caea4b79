package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.widget.Adapter;

import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListVertFixedSize;

public class MVW_ScrollListVertFixedSize extends MVW_ScrollListVert {

    /**
     * This field is assigned during the super constructor through createMVList, so it must have no
     * initializer, or the instance would be overwritten with null.
     */
    private MVListVertFixedSize mList;

    /**
     * MView based ScrollView with fixed children size. The children size has to be set with
     * {@link #setChildSize(int, int)} or is taken from an {@link IAdapterFixedViewSize} adapter.
     *
     * @param context
     */
    public MVW_ScrollListVertFixedSize(Context context) {
        super(context);
    }

    /**
     * MView based ScrollView. This comes with fixed children size. <b>The given parameters
     * have to match the view sizes of the children.</b>. If you need a list with flexible
     * children sizes you can use the super class {@link de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVert}.
     *
     * @param context
     */
    public MVW_ScrollListVertFixedSize(Context context, int viewWidth, int viewHeight) {
        super(context);
        mList.setChildSize(viewWidth, viewHeight);
    }

    @Override
    protected MVBasic createMVList(Context context) {
        mList = new MVListVertFixedSize(context);
        return mList;
    }

    public void setChildSize(int width, int height) {
        mList.setChildSize(width, height);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof IAdapterFixedViewSize) {
            IAdapterFixedViewSize adapter2 = (IAdapterFixedViewSize) adapter;
            setChildSize(adapter2.getViewWidth(), adapter2.getViewHeight());
        }
        super.setAdapter(adapter);
    }
}
