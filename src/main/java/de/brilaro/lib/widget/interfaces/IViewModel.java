/*
 * Binds a view to a model it can set, validate and apply.
 */
package de.brilaro.lib.widget.interfaces;

public interface IViewModel<Model> {
	public Model getModel();
	public boolean validateModel ();
	public void setModel( Model pModel );
	public void applyModel ();
}
