package de.brilaro.jkvc;

import de.brilaro.core.io.UtilIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * A row is actually a wrapper for a field list wrapper.
 */
public class Entry {
	/**
	 * Field names are lower-cased keys. Each name holds at most one field, with one fixed type.
	 */
	private Map<String,Field> values = new HashMap<String, Field>();
	
	public Entry(){
		
	}
	
	public Entry(String name, String value) {
		this.setString(name, value);
	}

	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setString(String name, String value){
		// The pattern repeats in every setter. Overwriting a name is allowed only with the same
		// type and logs a warning. Changing the type throws IllegalStateException and leaves the
		// old field in place.
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.STRING){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.STRING);
			}
		}
		values.put(name, new FString(name, value));
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setLong(String name, long value){
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.LONG){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.LONG);
			}
		}
		values.put(name, new FLong(name, value));
	}
	
	public void setDouble(String name, double value){
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.DOUBLE){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.DOUBLE);
			}
		}
		values.put(name, new FDouble(name, value));
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setInt(String name, int value){
		// Ints are widened and stored as LONG, so a name set by setInt can later be set by setLong
		// without error.
		this.setLong(name, value);
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setFloat(String name, float value){
		// Floats are widened and stored as DOUBLE, so a float field reads back as a double.
		this.setDouble(name, value);
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param bytes
	 * @param off
	 * @param len
	 */
	public void setBytes(String name,byte[] bytes,int off,int len){
		// The array is wrapped, not copied. Changing it before the stream is read changes the
		// stored bytes. Stored as STREAM, so a name set here can be reset through setBinaryStream.
		this.setBinaryStream(name, new ByteArrayInputStream( bytes,  off,  len));
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setBoolean(String name,boolean value){
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.BOOL){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.BOOL);
			}
		}
		values.put(name, new FBool(name, value));
	}
	
	/**
	 * Date cannot be differed from long please use setLong instead.
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param date
	 */
	public void setDate(String name,Date date){
		// Dates are stored as epoch milliseconds in a LONG field, so a date cannot be told apart
		// from a long afterwards. A null date throws NullPointerException.
		this.setLong(name, date.getTime());
	}

	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setObject(String name,Object value){
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.OBJECT){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.OBJECT);
			}
		}
		values.put(name, new FObject(name, value));
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setBinaryStream(String name,InputStream value){
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.STREAM){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.STREAM);
			}
		}
		values.put(name, new FStream(name, value));
	}
	
	/**
	 * Value must not be persisted. Values must be persisted when the session is closed.
	 * @param name
	 * @param value
	 */
	public void setByteBuffer(String name,ByteBuffer value){
		name = checkId(name);
		Field alreadyStored = values.get(name);
		if(alreadyStored != null)  {
			LoggerFactory.getLogger(getClass()).warn("reset the field {}", name);
			if(alreadyStored.getType() == Type.BYTEBUFFER){
				
			} else {
				throw new IllegalStateException("you did some non-sense: " +
						"cannot reset " + name+ " of " + alreadyStored.getType() + " with " + Type.BYTEBUFFER);
			}
		}
		values.put(name, new FByteBuffer(name, value));
	}
	
	/**
	 * Checks and normalizes a name. The reserved names id, rowsize and rowlastaccess are refused
	 * in any letter case, and the name is returned lower-cased.
	 */
	private String checkId(String name){
		if(name == null){
			throw new IllegalArgumentException("name cannot be null");
		}
		if(Type.RESERVED.contains(name.toLowerCase())){
			throw new RuntimeException("name not allowed " + name);
		}
		return name.toLowerCase();
	}
	
	
	public List<Field> getValues(){
		return new ArrayList<Field>(values.values());
	}

	/**
	 * Returns the live map, so changes made through it skip the type and reserved-name checks.
	 */
	public Map<String, Field> getFields() {
		return values;
	}
	
	
	public static final class FStream extends Field{
		private final InputStream value;
		public FStream(String fieldname, InputStream value) {
			super(fieldname);
			this.value = value;
		}
		
		public InputStream getValue() {
			return value;
		}
		@Override
		public Type getType() {
			return Type.STREAM;
		}
		/**
		 * Drains the stream, so a second call sees only what remains, usually nothing. An
		 * IOException is rethrown unchecked.
		 */
		@Override
		public Object getGenericValue() {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try {
				UtilIO.transfer(value, byteArrayOutputStream);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return byteArrayOutputStream.toByteArray();
		}
		
		
		
	}
	
	public static final class FObject extends Field{
		private final Object value;
		public FObject(String fieldname, Object value) {
			super(fieldname);
			this.value = value;
		}
		
		public Object getValue() {
			return value;
		}
		@Override
		public Type getType() {
			return Type.OBJECT;
		}
		@Override
		public Object getGenericValue() {
			return value;
		}
		
		
		
	}
	
	public static final class FByteBuffer extends Field{
		private final ByteBuffer value;
		public FByteBuffer(String fieldname, ByteBuffer value) {
			super(fieldname);
			this.value = value;
		}
		
		public ByteBuffer getValue() {
			return value;
		}
		@Override
		public Type getType() {
			return Type.BYTEBUFFER;
		}
		@Override
		public Object getGenericValue() {
			return value;
		}
		
		
		
	}
	
	public static final class FBool extends Field{
		private final boolean value;
		public FBool(String fieldname, boolean value) {
			super(fieldname);
			this.value = value;
		}
		
		public boolean getValue() {
			return value;
		}
		@Override
		public Type getType() {
			return Type.BOOL;
		}
		@Override
		public Object getGenericValue() {
			return value;
		}
		
		
		
	}

	
	
	/**
	 * The only mutable field type. setValue changes the stored entry in place.
	 */
	public static final class FDouble extends Field{
		private double value;
		public FDouble(String fieldname, double value) {
			super(fieldname);
			this.value = value;
		}
		
		public double getValue() {
			return value;
		}
		
		
		
		public void setValue(double value) {
			this.value = value;
		}
		@Override
		public Type getType() {
			return Type.DOUBLE;
		}
		@Override
		public Object getGenericValue() {
			return value;
		}
		
		
		
	}
	
	public static final class FString extends Field{
		private final String value;
		public FString(String fieldname, String value) {
			super(fieldname);
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		@Override
		public Type getType() {
			return Type.STRING;
		}
		@Override
		public Object getGenericValue() {
			return value;
		}
		
		
		
	}
	
	public static final class FLong extends Field{
		private final long value;
		public FLong(String fieldname, long value) {
			super(fieldname);
			this.value = value;
		}
		
		public long getValue() {
			return value;
		}
		@Override
		public Type getType() {
			return Type.LONG;
		}
		@Override
		public Object getGenericValue() {
			return value;
		}
		
		
		
	}

}
