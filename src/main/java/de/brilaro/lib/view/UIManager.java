package de.brilaro.lib.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.widget.interfaces.IThemeable;

import java.util.LinkedList;

/**
 * An UIManager is a central component to theme ui components. It walks the
 * view hierarchy, finds all Themeable children and applies the UI defaults
 * of the current look and feel to them.
 * 
 * @see IThemeable
 * 
 */
public class UIManager {
	/**
	 * Used to avoid creating a new LinkedList every time
	 */
	private LinkedList<View> mTmpParents = new LinkedList<View>();
	
	private LookAndFeel mCurrentLookAndFeel; 
	
	public UIManager(Context context, LookAndFeel lnf){
		setLookAndFeel(context, lnf);
	}
	
	/**
	 * The old look and feel is uninitialized before the new one is initialized. A null lnf throws
	 * only after the old one has already been uninitialized.
	 */
	public void setLookAndFeel(Context context, LookAndFeel lnf){
		if(mCurrentLookAndFeel!=null){
			mCurrentLookAndFeel.uninitialize(context);
		}
		
		lnf.initialize(context);
		mCurrentLookAndFeel=lnf;
	}
	
	public UIDefaults getDefaults(){
		return mCurrentLookAndFeel.getDefaults();
	}

	
	/**
	 * Recursively inspects the view hierachie for themeables and inform them.
	 * Must be called from the UI Thread
	 * 
	 * @param view
	 */
	public void install(View view){
		// Compares against the thread of the main looper, so this rejects any background thread
		// even when it has its own looper.
		if(Thread.currentThread()!=view.getContext().getMainLooper().getThread()){
			throw new IllegalArgumentException("called from the wrong thread, only call from UI thread");
		}
		applyRecursive(view);
	}
	
	
	/**
	 * Breadth-first walk over a shared queue, so it is not reentrant. Only children get updateUI;
	 * the root view itself is never themed, even if it is IThemeable.
	 */
	private void applyRecursive(View root){
		final UIDefaults defs = getDefaults();
		View current = root;
		ViewGroup group;
		IThemeable themeable;
		mTmpParents.clear();
		mTmpParents.add(current);
		
		
		while((current = mTmpParents.poll())!=null){
		
			// Only ViewGroups are ever queued, so this ends the walk only when root itself is not
			// a group.
			if(!(current instanceof ViewGroup)){
				break;
			}
		
			group = (ViewGroup)current;
			
			// The child count is read once per group, so children added by updateUI during the
			// loop are not visited in that pass.
			int s = group.getChildCount();
			
			for(int i = 0;i<s;i++){
				View child = group.getChildAt(i);
				if(child!=null){
					if(child instanceof ViewGroup){
						mTmpParents.add(child);
					}				
					
					if(child instanceof IThemeable){
						themeable = (IThemeable)child;
						themeable.updateUI(defs);
					}
				}
			}
		
			
		}
	}


	
	
}
