package de.brilaro.lib.app;

/**
 * Hook that may adjust the application object during its creation.
 */
public interface ContextCustomization<E> {
	
	/**
	 * implement this in order to
	 * check all elements of the ApplicationContext and modify them as
	 * you like 
	 * @param app
	 */
	public void onCreate(WDYApplication<E> app);
	
}
