/*
 * Declares what a modular view group offers to its layout and helpers. This covers access to its
 * first, middle and last child, adding, attaching and removing children, and the view rect and
 * gravity. It also covers the adapter and view creation by position, layout change and layout
 * request signals, and the registration of children state handlers.
 */
package de.brilaro.android.core.ui.mvw;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.ModularChildrenStateHandler;
import de.brilaro.core.lang.RefBoolean;
import de.brilaro.core.lang.RefInt;

public interface ModularViewGroup {

    ModularLayout<ModularLayoutParams> getLayoutCurrent();

    View getFirstChild();

    View getMidChild();

    View getLastChild();

    void removeChild(View child);

    void removeAllChildren();

    /**
     * Both this and attachViewToParent match protected ViewGroup methods of the same signature;
     * declaring them here lets code holding this interface call them.
     */
    boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout);

    void attachViewToParent(View child, int index, ViewGroup.LayoutParams params);

    void setViewRect(int left, int top, int right, int bottom, float scaleFactor);

    void setGravity(int gravity);

    void obtainViewSize(int position, RefInt width, RefInt height);

    ViewGroup getViewGroup();

    ////////////// DATA /////////////////

    Adapter getAdapter();

    void setAdapter(Adapter iAdapter);

    int getItemCount();

    View getViewByPosition(int pos);

    View obtainView(int position, RefBoolean isScrap, boolean needsDirtyScrapFreed);

    //////////// LAYOUT ////////////
    void onLayoutSizeChanged();

    //////// REQUEST LAYOUT ///////////
    boolean isLayoutRequested();

    //////////// CHILDREN STATE HANDLER /////////
    void addChildrenStateHandler(ModularChildrenStateHandler iHandler);

    boolean removeChildrenStateHandler(ModularChildrenStateHandler iHandler);

    void clearChildrenStateHandler();

    void cleanupLayoutState(View iChild);

    /**
     * Restores the state of the given child view.
     */
    void restoreState(View iView);

}
