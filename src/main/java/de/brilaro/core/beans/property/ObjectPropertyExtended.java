package de.brilaro.core.beans.property;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An {@link ObjectProperty} that also reports changes inside its value.
 */
public class ObjectPropertyExtended<T, E> extends ObjectProperty<T> implements PropertyExtended<T, E> {

	private final CopyOnWriteArrayList<DataChangedListener<T>> mDataListeners = new CopyOnWriteArrayList<DataChangedListener<T>>();
	private final CopyOnWriteArrayList<ChangedListener<T, E>> mChangedListeners = new CopyOnWriteArrayList<ChangedListener<T, E>>();

	public ObjectPropertyExtended(Object bean, String name, T value) {
		super(bean, name, value);
	}

	@Override
	public void setValue(T value) {
		super.setValue(value);
		fireChanged();
	}

	@Override
	public void notifyDataChanged() {
		for (DataChangedListener<T> l : mDataListeners) {
			l.dataChangedListener(this);
		}
		fireChanged();
	}

	private void fireChanged() {
		ChangeEvent<T, E> event = new ChangeEvent<T, E>(this);
		for (ChangedListener<T, E> l : mChangedListeners) {
			l.changed(event);
		}
	}

	@Override
	public void addListener(DataChangedListener<T> listener) {
		mDataListeners.add(listener);
	}

	@Override
	public void addListener(ChangedListener<T, E> listener) {
		mChangedListeners.add(listener);
	}

	@Override
	public void removeListener(ChangedListener<T, E> listener) {
		mChangedListeners.remove(listener);
	}
}
