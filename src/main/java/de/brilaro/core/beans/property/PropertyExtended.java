package de.brilaro.core.beans.property;

/**
 * A {@link Property} whose value can also change inside, e.g. a list that is edited in place; the
 * editor calls {@link #notifyDataChanged()} afterwards.
 */
public interface PropertyExtended<T, E> extends Property<T> {

	void notifyDataChanged();

	void addListener(DataChangedListener<T> listener);

	void addListener(ChangedListener<T, E> listener);

	void removeListener(ChangedListener<T, E> listener);
}
