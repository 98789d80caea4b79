package de.brilaro.android.core.ui.dnd;

import android.content.Context;

/**
 * An Export Handler is responsible to create a context particular Transferable Object and to decide, if the Drop Target is compatible with
 * the dragged Entity
 * 
 */
public abstract class ExportHandler
{

	/**
	 * Android context passed in at construction, available to subclasses for building
	 * transferables.
	 */
	protected Context	mContext;

	/**
	 * The context is kept as given, with no check; subclasses read it through mContext when they
	 * build transferables.
	 */
	public ExportHandler(Context context)
	{
		this.mContext = context;
	}

	/**
	 * Decide if the DragSource is compatible to (can be dragged in)to the DropTarget
	 * 
	 * @param source
	 *          The drag source
	 * @param target
	 *          The drop target
	 * @return <code>true</code> if the entity can be transfered in, othervise <code>false</code>.
	 */
	public abstract boolean canExport(DragSource source, DropTarget target);

	/**
	 * This method should return Transferable Object which can be transferred to the responsible DropTarget.
	 * 
	 * @param source
	 *          The {@link DragSource}, which holds all context dependent informations
	 * @return the {@link Transferable} which represents the dragged (souce) entity.
	 */
	public abstract Transferable createTransferable(DragSource source);

}
