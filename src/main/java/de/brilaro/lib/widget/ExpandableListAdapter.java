package de.brilaro.lib.widget;

import android.view.View;
import android.view.ViewGroup;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract class for expandable {@link BaseAdapter}s. The collapsable items
 * can express an infinite hierarchy.
 *
 */
public abstract class ExpandableListAdapter extends BaseAdapter
{
    private HashMap<Integer, Integer> m_viewTypeIdHashes;
    private ArrayList<BaseItem> m_items;

    /**
     * Constructor
     */
    public ExpandableListAdapter()
    {
        m_items = new ArrayList<BaseItem>();
        m_viewTypeIdHashes = new HashMap<Integer, Integer>();
    }

    /**
     * Maps a caller-supplied view type to a dense id, handed out in order of first appearance
     * starting at 0. For example, types 7, 3, 7 give ids 0, 1, 0. The map only grows, so the
     * number of distinct ids equals its size.
     */
    private int getViewTypeId(int hash)
    {
        int id;
        if (m_viewTypeIdHashes.containsKey(hash))
        {
            id = m_viewTypeIdHashes.get(hash);
        }
        else
        {
            // The id is the map size before insertion, which is why the following line subtracts
            // one after the put.
            m_viewTypeIdHashes.put(hash, m_viewTypeIdHashes.size());
            id = m_viewTypeIdHashes.size() - 1;
        }
        return id;
    }

    /**
     * Retrieve the stored array list of the list items.
     */
    protected final ArrayList<BaseItem> getItems()
    {
        return m_items;
    }

    /*
     * All below inherited {@link BaseAdapter} methods are implemented with
     * respect to the AdapterItem structure.
     */

    @Override
    public BaseItem getItem(int position)
    {
        // Out-of-range positions yield null instead of throwing, and the position-based methods
        // below rely on that.
        return ((position >= 0) && (position < m_items.size())) ? m_items.get(position) : null;
    }

    protected final void clearItems()
    {
        m_items.clear();
    }

    protected final void addItem(BaseItem newItem)
    {
        // The isLast flag is kept per hierarchy level across the whole flat list, not per parent.
        // Appending clears the flag on every earlier item of the same level so that only the
        // newest one keeps it.
        for (BaseItem item : m_items)
        {
            if (item.m_hirachyLevel == newItem.m_hirachyLevel)
            {
                item.m_isLast = false;
            }
        }
        m_items.add(newItem);
        
        // As it is appended to the end of the list, it is the currently last
        // item of the list.
        newItem.m_isLast = true;
    }

    /**
     * Remove the specified items from the current item structure. The method
     * takes care of the item hierarchy itself.
     *
     * @param itemToRemove
     *            The item to remove.
     * @return Returns {@code true} in case of success, {@code false} if the
     *         item to remove was not found.
     */
    protected final boolean removeItem(BaseItem itemToRemove)
    {
        // If the item to remove is part of a array of child items described by
        // the parent item, the item also has to be removed from there.
        ExpandableItem parent = itemToRemove.getParent();
        // A child that its parent no longer lists is not removed from the flat list. When the
        // parent loses its last child, removeChild also removes the parent itself.
        if ((parent != null) && (!parent.removeChild(itemToRemove)))
        {
            return false;
        }
        final int position = m_items.indexOf(itemToRemove);
        if (position >= 0)
        {
            itemToRemove.contract(m_items, position);
        }
        return m_items.remove(itemToRemove);
    }

    /**
     * Remove the specified items from the current item structure. The method
     * takes care of the item hierarchy itself.
     *
     * @param position
     *            The definitive index of the item to remove.
     * @return Returns {@code true} in case of success, {@code false} if the
     *         item to remove was not found.
     */
    protected boolean removeItem(int position)
    {
        // An invalid position gives null here, and getParent is then called on it.
        return removeItem(getItem(position));
    }

    @Override
    public boolean isItemExpandable(int position)
    {
        // Assumes a valid position, because getItem returns null outside the range.
        return getItem(position).isExpandable();
    }

    @Override
    public boolean expandContractItem(int position)
    {
        // Toggles the item: an expanded item is contracted, and a collapsed one is expanded. The
        // children are inserted into or removed from the flat list directly after the position.
        return isItemExpandable(position) && getItem(position).expandContract(m_items, position);
    }

    /**
     * Expands the specified item. The given item has to be an instance of the
     * this ExpandableListAdapter or one of its ExpandableItems or one of its
     * containing ExpandableItems.
     *
     * @param item
     *            The item to expand.
     * @return Returns {@code true} if the item has been expanded, {@code false}
     *         if the item was not found or could not be expanded.
     */
    public boolean expandItem(BaseItem item)
    {
        // indexOf uses equals, so only an item that is currently in the flat list can be found.
        // Children of a collapsed item are not in it.
        final int position = m_items.indexOf(item);
        return (position < 0) ? false : expandItem(position);
    }

    /**
     * Expand a item with the specified position.
     * 
     * @param position
     *            Position of the item to expand.
     * @return Returns {@code true} if the item has been expanded.
     */
    public boolean expandItem(int position)
    {
        final BaseItem item = getItem(position);
        // Already expanded or empty items return false here, although expand itself would return
        // true for an item that is already expanded.
        return (item != null) && item.isExpandable() && !item.isExpanded() && item.expand(m_items, position);
    }

    @Override
    public int getCount()
    {
        return m_items.size();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // The subclass hook runs before the observers are notified, so it sees the list before any
        // view refresh.
        onNotifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        onNotifyDataSetInvalidated();
        super.notifyDataSetInvalidated();
    }

    /**
     * Method being called before {@link ExpandableListAdapter#notifyDataSetChanged()} is performed.
     */
    protected abstract void onNotifyDataSetChanged();

    /**
     * Method being called before {@link ExpandableListAdapter#notifyDataSetInvalidated()} is performed.
     */
    protected abstract void onNotifyDataSetInvalidated();

    /**
     * An expandable item holds more items as a list of child items. The parent
     * and all of its recursive children are organized into a unified array
     * structure where the child items are injected to the array as soon as this
     * item gets expanded and removed again as soon as the item gets contracted.
     */
    public abstract class ExpandableItem extends BaseItem
    {
        /**
         * This is the same list the caller passed in, not a copy. removeChild therefore modifies
         * the caller's list.
         */
        private ArrayList<? extends BaseItem> m_children;

        /**
         * Constructor
         */
        public ExpandableItem(int viewType, ArrayList<? extends BaseItem> children)
        {
            // The view type is mapped here, before the children are adjusted. The hierarchy level
            // is still 0 at this point, so children always get level 1 unless the level is changed
            // later.
            super(viewType);

            m_children = children;

            BaseItem lastChild = null;
            for (BaseItem child : children)
            {
                child.m_parent = this;
                child.m_hirachyLevel = m_hirachyLevel + 1;

                // Set the last item flag of all children to false. After all items have
                // been set up, the correct one will be assigned the flag.
                child.m_isLast = false;

                lastChild = child;
            }

            // An empty children list leaves no item marked last. Such an item can never expand,
            // because expand requires at least one child.
            if (lastChild != null)
            {
                lastChild.m_isLast = true;
            }
        }

        @Override
        public boolean isExpandable()
        {
            return true;
        }

        @Override
        public boolean isCollapsible()
        {
            return true;
        }

        @Override
        public ArrayList<? extends BaseItem> getChildren()
        {
            return m_children;
        }

        @Override
        public int getChildCount()
        {
            return m_children.size();
        }

        /**
         * Remove the specified item from the list of child items.
         * 
         * @param child
         *            The child to remove from the list.
         * @return Returns {@code true} in case of success, {@code false} if the
         *         item to remove could not be found.
         */
        public boolean removeChild(BaseItem child)
        {
            // The flag is read before removal, because afterwards the child is gone and its status
            // can no longer be checked.
            final boolean wasLast = child.isLast();

            final boolean successful = m_children.remove(child);

            // Either remove the parent item if the children array is now empty
            // or mark the last item of the children array as last item of the
            // entire adapter.
            if (m_children.size() < 1)
            {
                // An empty parent removes itself from the adapter, which can cascade up through
                // its own parent.
                removeItem(this);
            }
            else
            {
                if (wasLast)
                {
                    // Passes the last flag to the new final sibling. This happens only when the
                    // removed child held it.
                    m_children.get(m_children.size() - 1).m_isLast = true;
                }
            }

            return successful;
        }
    }

    public abstract class BaseItem
    {
        private boolean m_isExpanded;
        private int m_viewType;
        private ExpandableItem m_parent;
        protected int m_hirachyLevel;
        protected boolean m_isLast;

        /**
         * Constructor
         */
        public BaseItem(int type)
        {
            // The view type id is resolved when the item is built. The item therefore needs an
            // enclosing adapter instance.
            m_viewType = getViewTypeId(type);
            m_isExpanded = false;
            m_parent = null;
            m_isLast = false;
            m_hirachyLevel = 0;
        }

        /**
         * @return The parent item of {@code null} if the item has no parent.
         */
        public ExpandableItem getParent()
        {
            return m_parent;
        }

        /**
         * Gets the unique view type id.
         */
        public int getViewType()
        {
            return m_viewType;
        }

        /**
         * Gets the flag whether this item is the last of its sibling items.
         */
        public boolean isLast()
        {
            return m_isLast;
        }

        /**
         * @return Returns {@code true} if this item can expand. This is the
         *         case if the item contains one or more children.
         */
        public boolean isExpandable()
        {
            return false;
        }

        /**
         * Returns {@code true} if this item can be collapsed.
         */
        public boolean isCollapsible()
        {
            return false;
        }

        /**
         * @return Returns {@code true} if this item is already expanded.
         */
        public boolean isExpanded()
        {
            return m_isExpanded;
        }

        /**
         * Method gets called as soon as this item has successfully expanded.
         * This happens immediately before the child items are added to the
         * adapter. The purpose is to notify item that they are going to be
         * present.
         */
        public void onExpanded()
        {
            // Nothing to do here.
        }

        /**
         * Method gets called as soon as this item has successfully been
         * contracted. This happens immediately before the children are removed
         */
        public void onContracted()
        {
            // Nothing to do here.
        }

        /**
         * Gets the list of elements that will be added to the list managed by the parent adapter.
         * This method can be overwritten in case the item scheme hirachy is beyond the simple 1:n
         * scheme items by putting the <i>n</i> object into a dedicated ExpandableItem = a 2:n hierarchy
         * scheme. 
         */
        protected ArrayList<? extends BaseItem> getChildren() {
            throw new UnsupportedOperationException("Not supported");
        }

        protected int getChildCount()
        {
            throw new UnsupportedOperationException("Not supported");
        }

        private boolean expandContract(ArrayList<BaseItem> items, int position)
        {
            // An expanded item that is not collapsible counts as a successful toggle and stays
            // open.
            return (m_isExpanded) ? (!isCollapsible() || contract(items, position)) : expand(items, position);
        }

        private boolean contract(ArrayList<BaseItem> items, int position)
        {
            if (m_isExpanded)
            {
                final BaseItem parentItem = items.get(position);
                parentItem.onContracted();
                // The number of rows removed is the current child count. Expanded children are
                // contracted first, so exactly that many rows follow the position.
                final int childCount = getChildCount();

                for (int i = 0; i < childCount; ++i)
                {
                    // Removing at the same index repeatedly deletes the consecutive child rows,
                    // because each removal shifts the next row into position + 1.
                    items.get(position + 1).contract(items, position + 1);
                    items.remove(position + 1);
                }

                m_isExpanded = false;

                Log.d(getClass(), "contract");
                onExpansionChanged();

                // Bypass this adapter's notifyDataSetChanged so that
                // onNotifyDataSetChanged() is not triggered.
                ExpandableListAdapter.super.notifyDataSetChanged();
            }
            return true;
        }

        private boolean expand(ArrayList<BaseItem> items, int position)
        {
            boolean ret = true;

            if (m_isExpanded)
            {
                // The item is already expanded.
                ret = true;
            }
            else if (getChildren().size() < 1)
            {
                // Expand is not possible if it contains no children.
                ret = false;
            }
            else
            {
                final BaseItem parentItem = items.get(position);
                parentItem.onExpanded();
                // Children are inserted directly below their parent in the flat list.
                items.addAll(position + 1, getChildren());

                m_isExpanded = true;

                Log.d(getClass(), "expand");
                onExpansionChanged();
                // Bypass this adapter's notifyDataSetChanged so that
                // onNotifyDataSetChanged() is not triggered.
                ExpandableListAdapter.super.notifyDataSetChanged();
            }

            return ret;
        }

        protected void onExpansionChanged()
        {
            // Nothing to do here.
        }

        /**
         * The implementation is equivalent to BaseAdapters' abstract getView(...) method.
         */
        public abstract View getView(int position, View convertView, ViewGroup parent);
    }
}
