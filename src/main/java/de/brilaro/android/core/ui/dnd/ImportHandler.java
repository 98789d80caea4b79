package de.brilaro.android.core.ui.dnd;

/**
 * An Import Handler is responsible to accept/import a Transferable at the Drop Target. This is a little bit java-ish but we mimic the AWT
 * DnD Framework to be small and simple but introducing the same concepts.
 *
 */
public abstract class ImportHandler
{

	/**
	 * Actually import the Transferable
	 * 
	 * @param source
	 *          The {@link DragSource}, which holds all context dependent informations
	 * @param target
	 *          The {@link DropTarget} which should handle the transferable
	 * @param t
	 *          The data which should be imported, the target must understand the data flavor.
	 * @return <code>true</code> when the import was successfull, otherwise <code>false</code>.
	 */
	public abstract boolean importData(DragSource source, DropTarget target, Transferable t);

	/**
	 * Subclasses must supply importData and getSupportedDataFlavors.
	 */
	public ImportHandler()
	{
	}

	/**
	 * Additional convenience method to determine, if the transferable hold a compatible data flavor and the import might be successfull.
	 * 
	 * @param source
	 *          The {@link DragSource}, which holds all context dependent informations
	 * @param target
	 *          The {@link DropTarget} which should handle the transferable
	 * @param t
	 *          The data which should be imported, the target must understand the data flavor.
	 * @return <code>true</code> when the import was possible, otherwise <code>false</code>.
	 */
	public boolean canImport(DragSource source, DropTarget target, Transferable t)
	{
		// Returns true on the first flavor offered by the transferable that equals one supported
		// here, compared with equals; empty arrays on either side give false.
		DataFlavor[] from = t.getTransferDataFlavors();
		// Both arrays are fetched anew on every call, so a handler may change its flavors between
		// drags.
		DataFlavor[] to = getSupportedDataFlavors();

		for (int i = 0; i < from.length; i++)
		{
			DataFlavor fd = from[i];
			for (int j = 0; j < to.length; j++)
			{
				DataFlavor td = to[j];

				// The supported flavor's equals decides the match. Which pair is found first does
				// not change the result.
				if (td.equals(fd))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * canImport calls this on every check. If it returns an empty array, canImport always returns
	 * false.
	 */
	public abstract DataFlavor[] getSupportedDataFlavors();

}
