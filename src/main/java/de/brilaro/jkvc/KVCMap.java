/*
 * Presents a keyed store as a java.util.Map. Each operation opens a new session for the current
 * alias through SessionManager and closes it in a finally block, so no session outlives a call. A
 * value is stored as one object field, named by valueName, inside an Entry put under the key. put
 * and remove first call get to capture the old value, then open a second session for the write, so
 * the read and the write run in separate sessions.
 */
package de.brilaro.jkvc;

import de.brilaro.core.lang.NotYetImplementedException;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A lookup map backed by sessions of the given alias. There is no need to maintain transactions or to close anything.
 * Values are stored as an object only.
 */
public class KVCMap<Value> implements Map<String, Value> {

    /**
     * Field name used inside each Entry; Entry lowercases it on put and throws for "id", "rowsize"
     * or "rowlastaccess".
     */
    private String valueName = "value";

    private String alias;

    public KVCMap(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getValueName() {
        return valueName;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    @Override
    public void clear() {
        // Removes every entry of the alias store through one removeAll call.
        Session s = SessionManager.createSession(alias);
        try {
            s.removeAll();
        } finally {
            s.close();
        }
    }

    @Override
    public boolean containsKey(Object key) {
        Session s = SessionManager.createSession(alias);
        try {
            // A null key throws NullPointerException here; the finally still closes the session.
            Result r = s.get(key.toString());
            // True whenever the session returns a Result, even if the stored value itself is null.
            return r != null;
        } finally {
            s.close();
        }

    }

    @Override
    public boolean containsValue(Object value) {
        throw new NotYetImplementedException();
    }

    @Override
    public Set<java.util.Map.Entry<String, Value>> entrySet() {
        throw new NotYetImplementedException();
    }

    @Override
    public Value get(Object key) {
        Session s = SessionManager.createSession(alias);
        try {
            Result r = s.get(key.toString());
            if (r == null) {
                return null;
            }
            // Unchecked cast: a stored object of another type only fails with ClassCastException
            // where the caller uses it.
            return (Value) r.getObject(valueName);

        } finally {
            s.close();
        }
    }

    @Override
    public boolean isEmpty() {
        throw new NotYetImplementedException();
    }

    @Override
    public Set<String> keySet() {
        throw new NotYetImplementedException();
    }

    @Override
    public Value put(String key, Value value) {
        // The old value is read in its own session before the write session opens.
        Value old = get(key);
        Session s = SessionManager.createSession(alias);
        try {
            // the simple name Entry would resolve to Map.Entry here
            de.brilaro.jkvc.Entry entry = new de.brilaro.jkvc.Entry();
            entry.setObject(valueName, value);
            // The Entry carries only the value field, under the current valueName.
            s.put(key, entry);
        } finally {
            s.close();
        }
        return old;
    }

    @Override
    public void putAll(Map<? extends String, ? extends Value> map) {
        // Each pair goes through put, which opens two sessions, so a map of 3 entries opens 6.
        for (java.util.Map.Entry<? extends String, ? extends Value> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Value remove(Object key) {
        Value old = get(key);
        Session s = SessionManager.createSession(alias);
        try {
            // Runs even when get found nothing, in which case null is returned.
            s.remove(key.toString());
        } finally {
            s.close();
        }
        return old;
    }

    @Override
    public int size() {
        throw new NotYetImplementedException();
    }

    @Override
    public Collection<Value> values() {
        throw new NotYetImplementedException();
    }
}
