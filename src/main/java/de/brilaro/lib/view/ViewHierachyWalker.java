package de.brilaro.lib.view;

import android.view.View;
import android.view.ViewParent;

/**
 * Walks from the given view upwards through all its parents and asks each of them
 * via {@link #isApplyable(ViewParent)}, until one of them stops the walk.
 */
public abstract class ViewHierachyWalker {
	
	private View mChild;
	
	public ViewHierachyWalker(View child){
		this.mChild = child;
	}
	
	
	/**
	 * Stops at the first parent for which isApplyable returns true. If none does, it walks to the
	 * top of the hierarchy.
	 */
	public void attach(){
		ViewParent parent = mChild.getParent();
		
		
		while (parent!=null) {			
			if(isApplyable(parent))
			{
				break;
			}
			
			parent = parent.getParent();
		}
	}
	
	public abstract boolean isApplyable(ViewParent parent);
	public abstract void detach();
	
	
}
