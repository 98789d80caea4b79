package de.brilaro.lib.benchmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is a class which is a general purpose container for storing chronological/temporal data in
 * one or in different ways. Also, arbitrary data with different context types can be stored and retrieved
 * where you know what it contains to be able to retrieve it.
 * This class is intended not to be public thread safe, locking shall be taken outside, as normal java.util.Collection
 * objects does.
 */
public class MeasuredData {

    /**
     * Holds one Field per name, and names are unique, as fieldAdd rejects duplicates.
     */
    protected HashMap<String, Field> mValues = new HashMap<String, MeasuredData.Field>();
    protected String name;
    protected boolean enabled;

    public MeasuredData( String name, boolean enabled ) {
        this.name = name;
        this.enabled = enabled;
    }

    public boolean fieldExists(String name) {
        // A disabled object reports no field at all, so the put methods never find or create one.
        if (!enabled) return false;
        return mValues.containsKey(name);
    }

    public void fieldAdd(Field field) {
        if (enabled) {
            // Rejecting an existing name keeps an earlier Field and its value from being replaced
            // by a new definition.
            if (fieldExists(field.name)) {
                throw new RuntimeException("field already exists" + field.name);
            }

            mValues.put(field.name, field);
        }
    }

	/**
	 * Starts a stop watch with the given name (see also {@link #stopwatchStop(String)})
	 * @param name
	 */
	public void stopwatchStart( String name ) {
        if (enabled) {
            if (!fieldExists(name)) {
                Field f = new Field(name, DataFormat.LONG, DataType.SINGLE, DataUnit.MILLISECONDS);
                fieldAdd(f);
            }

            // The start time is kept in the same field that stopwatchStop later overwrites with
            // the elapsed time.
            long l = System.currentTimeMillis();
            put(name, l);
        }
	}

	/**
	 * Stops the stopwatch (see {@link #stopwatchStart(String)} which was started and calculates the
	 * delta, which is stored into this object, with the given name
	 * @param name
	 */
	public void stopwatchStop( String name ) {
        if (enabled) {
            long stop = System.currentTimeMillis();
            if (!fieldExists(name)) {
                throw new RuntimeException("no data exists, please call stopwatchStart first");
            }
            // The Long cast fails if the name was defined with a format other than LONG.
            Long l = (Long) mValues.get(name).pObj;

            if (null == l) {
                throw new RuntimeException("no value exists, please call stopwatchStart first");
            }

            // Calling stopwatchStop twice without a new start subtracts the delta from the current
            // time, giving a wrong, very large value.
            long delta = stop - l;

            put(name, delta);
        }
	}

    /**
     * Returns a Field object which is stored by the given name.
     *
     * Directly modifying it is possible, but may lead to unwanted side effects, so
     * you really know what you are doing.
     */
    public Field getField(String name) {
        return mValues.get(name);
    }

    public boolean isEnabled() {
        return enabled;
    }

	/**
	 * Puts an amount of measures duration in the form of milliseconds into the object
	 * @param name
	 * @param timeInMS
	 */
	public void putDurationMS( String name, long timeInMS ) {
        // Unlike the other put methods there is no enabled check here, but the calls below do
        // nothing when disabled.
        if (!fieldExists(name)) {
            Field f = new Field(name, DataFormat.LONG, DataType.SINGLE, DataUnit.MILLISECONDS);
            fieldAdd(f);
        }
		put(name, timeInMS);
	}

    /**
     * Puts an integer value into the object
     * @param name
     * @param value
     */
    public void putInteger( String name, long value ) {
        if (!fieldExists(name)) {
            Field f = new Field(name, DataFormat.INTEGER, DataType.SINGLE, DataUnit.UNSPECIFIC);
            fieldAdd(f);
        }
        // The cast keeps only the low 32 bits, e.g. 4294967297L is stored as 1.
        put(name, (int) value);
    }

    /**
     * Puts a double value into the object
     * @param name
     * @param value
     */
    public void putDouble( String name, double value ) {
        if (!fieldExists(name)) {
            Field f = new Field(name, DataFormat.DOUBLE, DataType.SINGLE, DataUnit.UNSPECIFIC);
            fieldAdd(f);
        }
        put(name, value);
    }

    /**
     * Puts an amount of pixel to the object
     * @param name
     * @param pixel
     */
    public void putPixel( String name, int pixel ) {
        if (enabled) {
            if (!fieldExists(name)) {
                Field f = new Field(name, DataFormat.INTEGER, DataType.SINGLE, DataUnit.PIXEL);
                fieldAdd(f);
            }
            put(name, pixel);
        }
    }

    /**
     * Adds an identified string value to the object
     * @param name
     * @param value
     */
    public void putString( String name, String value ) {
        if (enabled) {
            if (!fieldExists(name)) {
                Field f = new Field(name, DataFormat.STRING, DataType.SINGLE, DataUnit.UNSPECIFIC);
                fieldAdd(f);
            }
            put(name, value);
        }
    }

    /**
     * Adds an identified boolean value to the object
     * @param name
     * @param value
     */
    public void putBoolean(String name, boolean value) {
        if (enabled) {
            if (!fieldExists(name)) {
                Field f = new Field(name, DataFormat.BOOLEAN, DataType.SINGLE, DataUnit.UNSPECIFIC);
                fieldAdd(f);
            }
            put(name, value);
        }
    }

    /**
     * Puts an object associated to a name into this object. It will materialize
     * either as single object or as objects in a list, depending on how the identifier
     * was created: either as single or as list.
     * @param name
     * @param value
     */
    public void put( String name, Object value ) {
        if (enabled) {
            Field field = mValues.get(name);

            if (field == null) {
                throw new RuntimeException("no Field definition found for name: " +name);
            }

            field.put(value);
        }
    }
    
    public static enum DataType {
    	SINGLE,
    	LIST
    }
    
    public static enum DataFormat {
    	INTEGER,
    	LONG,
    	FLOAT,
    	DOUBLE,
        STRING,
        BOOLEAN
    }
    
    public static enum DataUnit {
    	NANOSECONDS,
    	MILLISECONDS,
    	PIXEL, 
        UNSPECIFIC
    }
    
    public static class Field {
    	
    	public String getName() {
    		return name;
    	}
    	
    	public DataFormat getDataFormat() {
    		return format;
    	}
    	
    	public DataType getDataType() {
    		return type;
    	}
    	
    	public DataUnit getDataUnit() {
    		return unit;
    	}
    	
    	protected String name;
    	protected DataFormat format;
    	protected DataType type;
    	protected DataUnit unit;
    	
    	protected List<Object> pList;
        protected Object pObj;
    	
    	public Field(String name, DataFormat format, DataType type, DataUnit unit) {
    		this.name = name;
    		this.format = format;
    		this.type = type;
    		this.unit = unit;
    		if (type == DataType.LIST) {
    			pList = new ArrayList<Object>();
    		}
    	}


        /**
         * FLOAT and DOUBLE count as numbers even though getAsLong rejects them.
         */
        public boolean isNumber() {
            switch (this.format) {
                case LONG:
                case INTEGER:
                case FLOAT:
                case DOUBLE:
                    return true;
            }
            return false;
        }

        /**
         * Throws ClassCastException if pObj does not match the format, NullPointerException if
         * nothing was put yet, and RuntimeException for STRING and BOOLEAN.
         */
        public double getAsNumber() {
            Object o = pObj;

            switch (this.format) {
                case LONG:
                    return ((Long) o).longValue();
                case INTEGER:
                    return ((Integer) o).intValue();
                case FLOAT:
                    return ((Float) o).floatValue();
                case DOUBLE:
                    return ((Double) o).doubleValue();
            }

            throw new RuntimeException("cannot get number");
        }

        public long getAsLong() {
            Object o = pObj;

            switch (this.format) {
                case LONG:
                    return ((Long) o).longValue();
                case INTEGER:
                    return ((Integer) o).intValue();
            }

            throw new RuntimeException("cannot get long");
        }

        public boolean getAsBool() {
            Object o = pObj;

            switch (this.format) {
                case BOOLEAN:
                    return ((Boolean) o).booleanValue();
            }

            throw new RuntimeException("cannot get long");
        }

        public String getAsString() {
            Object o = pObj;

            // A missing value is shown as "null" rather than failing.
            return o + "";
        }


        public void put( Object o ) {
            // the casts check that the value matches the declared format
            switch (this.format) {
                case LONG:
                    pObj = (Long) o;
                    break;
                case INTEGER:
                    pObj = (Integer) o;
                    break;
                case FLOAT:
                    pObj = (Float) o;
                    break;
                case DOUBLE:
                    pObj = (Double) o;
                    break;
                case BOOLEAN:
                    pObj = (Boolean)o;
                    break;
                case STRING:
                    pObj = (String)o;
                    break;
            }

            // A SINGLE field keeps only the latest value, while a LIST field keeps every value in
            // order.
            if (type == DataType.SINGLE) {
                pObj = o;
            } else {
                pList.add(o);
            }
        }
    }
}
