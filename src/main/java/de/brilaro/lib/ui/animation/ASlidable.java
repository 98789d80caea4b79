/*
 * Contract for a view that slides open and closed, reports its slide position and notifies a slide
 * listener.
 */
package de.brilaro.lib.ui.animation;

public interface ASlidable {
	
	public int getSlidePosition();
	public void setSlideListener(ASlide.SlideListener listener);
	
	public boolean open();
	public boolean close();
	public void openClose();
	public boolean isOpenOrOpening();
	
	public boolean slidingHadEnded();
}
