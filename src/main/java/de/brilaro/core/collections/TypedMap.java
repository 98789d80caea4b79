/*
 * Keeps named string settings in a sorted map of entries, and exposes them both as a Map<String,
 * String> and through typed getters and setters on each Entry. Each entry holds either a single
 * text value or a list of strings, plus a default, a description and a type name. Typed setters
 * store the text form and record the type; typed getters parse the value, or the default when no
 * value is set, and give null or the caller's default when parsing fails. Maps are read from and
 * written to an XML document whose entries carry these fields, and commit saves back to the file a
 * map was loaded for. PropertiesEntry stores a whole object as JSON text in one entry, and
 * immutable copies block value changes on entries as well as clear and remove on the map.
 */
package de.brilaro.core.collections;

import de.brilaro.core.codec.binary.Base64;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.text.UtilText;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.property.Properties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class TypedMap implements Map<String, String>
{

   /**
    * Holds one setting. The text value is the stored form for every typed setter, and the list is
    * a separate slot that single-value getters never read. Typed reads go through getDerivedValue,
    * so an unset value falls back to defaultValue.
    */
   public static class Entry
   {
      private final String name;
      private String       value, defaultValue, description;
      // fully qualified class name of the stored value, kept as text
      private String type;
      // optional list of strings, stored instead of a single value
      private List<String>  list;
      /**
       * When true, setValue throws, and so does every typed setter and setStrings. Type name,
       * description and default stay writable.
       */
      private boolean       immutable;

      /**
       * Copies every field, including the immutable flag; the list reference is taken over as is,
       * so both entries refer to the same list instance until setStrings replaces it.
       */
      public Entry (Entry e)
      {
         this(e.name, e.value, e.description, e.defaultValue, e.type, e.list, e.immutable);
      }

      public Entry (String name, String value, String description, String defaultValue, String type, List<String> list,
                    boolean immutable)
      {
         this.name = name;
         this.value = value;
         this.description = description;
         this.defaultValue = defaultValue;
         this.type = type;
         this.list = list;
         this.immutable = immutable;
      }

      /**
       * Nulls inside l are skipped, so [1, null, 3] is stored as ["1", "3"]. A null l clears both
       * the list and the value through setStrings.
       */
      public void setIntegers (List<Integer> l)
      {
         if (l == null)
            setStrings(null);
         else
         {
            ArrayList<String> list = new ArrayList<String>(l.size());
            for (Integer value : l)
            {
               if (value != null)
                  list.add(value.toString());
            }
            setStrings(list);
         }
      }

      /**
       * Unlike getInteger, an element that is not a number throws NumberFormatException here
       * instead of yielding null, and no default value is consulted.
       */
      public List<Integer> getIntegers ()
      {
         List<String> l = getStrings();
         if (l == null)
            return null;

         List<Integer> list = new ArrayList<Integer>(l.size());
         for (int i = 0, n = l.size(); i < n; i++)
         {
            list.add(Integer.parseInt(l.get(i)));
         }
         return list;
      }

      /**
       * Clears the single value before storing the list, so an immutable entry throws before its
       * list changes. The list is copied into a new ArrayList, so later edits to the caller's list
       * do not show here; the type name is left as it was.
       */
      public void setStrings (List<String> l)
      {
         // clear the single value first
         setValue(null);

         if (l == null)
            this.list = null;
         else
            this.list = new ArrayList<String>(l);
      }

      /**
       * Returns the stored list itself, not a copy.
       */
      public List<String> getStrings ()
      {
         return list;
      }

      public Boolean getBoolean ()
      {
         return getDerivedValueAsBool();
      }

      /**
       * Example: a value of "yes" parses to null, so defaultValue is returned; "1" returns true.
       */
      public boolean getBoolean (boolean defaultValue)
      {
         Boolean bools = getDerivedValueAsBool();
         // NPE-safe:
         if (bools == null)
            return defaultValue;
         else
            return bools;
      }

      public void setBoolean (boolean bool)
      {
         setValueAsBool(bool);
      }

      public int getInteger (int defaultValue)
      {
         Integer integer = getDerivedValueAsInt();
         if (integer == null)
            return defaultValue;
         else
            return integer;
      }

      public Integer getInteger ()
      {
         return getDerivedValueAsInt();
      }

      public void setInteger (int value)
      {
         setValueAsInt(value);
      }

      /**
       * Clears both the list and the single value through setStrings(null). The type name and the
       * default remain, so getString afterwards yields the default.
       */
      public void clearValue ()
      {
         setStrings(null);
      }

      public String getString (String defaultValue)
      {
         String str = getDerivedValue();
         if (str == null)
            return defaultValue;
         else
            return str;
      }

      public void setString (String string)
      {
         setValueAsString(string);
      }

      public String getString ()
      {
         return getDerivedValue();
      }

      public long getLong (long defaultValue)
      {
         Long integer = getDerivedValueAsLong();
         if (integer == null)
            return defaultValue;
         else
            return integer;
      }

      public double getDouble (double defaultValue)
      {
         Double dbl = getDerivedValueAsDouble();
         if (dbl == null)
            return defaultValue;
         else
            return dbl;
      }

      public Long getLong ()
      {
         return getDerivedValueAsLong();
      }

      public void setLong (long value)
      {
         setValueAsLong(value);
      }

      public void setDouble (double value)
      {
         setValueAsDouble(value);
      }

      /**
       * Uses Java object serialization, Base64-encodes the bytes with flag value 11 and stores the
       * text with the type name java.io.Serializable. Any IOException, such as a
       * NotSerializableException from the object graph, is rethrown as a RuntimeException.
       */
      public void setSerializable (Serializable serializable)
      {
         if (serializable == null)
         {
            clearValue();
            return;
         }

         try
         {
            // Write the object's state to ByteArrayOutputStream
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            ObjectOutputStream oos2 = new ObjectOutputStream(baos2);
            oos2.writeObject(serializable);
            oos2.close();
            setValue(Base64.encodeToString(baos2.toByteArray(), 11));
            setType(Serializable.class);
         }
         catch (IOException e)
         {
            throw new RuntimeException("not expected", e);
         }
      }

      /**
       * Reads only the stored value, never the default, and returns null when it is unset.
       * Decoding must use the same flag value 11 as setSerializable, and the stored object's class
       * must be loadable.
       */
      public Serializable getSerializable () throws IOException, ClassNotFoundException
      {
         String s = getValue();
         if (s == null)
            return null;

         byte[] data = Base64.decode(s, 11);

         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         ObjectInputStream ois = new ObjectInputStream(bis);
         return (Serializable) ois.readObject();
      }

      public Date getDate ()
      {
         return getDerivedValueAsDate();
      }

      public Date getDate (Date defaultValue)
      {
         Date value = getDerivedValueAsDate();
         if (value == null)
            return defaultValue;
         else
            return value;
      }

      public void setDate (Date date)
      {
         setValueAsDate(date);
      }

      /**
       * Every typed getter goes through here. Example: with value null and default "8080", this
       * returns "8080" and getInteger() returns 8080.
       */
      public String getDerivedValue ()
      {
         String s = getValue();
         if (s == null)
            return getDefaultValue();
         else
            return s;
      }

      public String getValue ()
      {
         return value;
      }

      /**
       * Central immutability check: the typed setters, setStrings and clearValue all end here. The
       * list and the type name are left unchanged.
       */
      public void setValue (String value)
      {
         if (immutable)
            throw new RuntimeException("This instance is immutable.");
         this.value = value;
      }

      private void setValueAsString (String value)
      {
         setValue(value);
         setType(String.class);
      }

      /**
       * Stored as epoch milliseconds in decimal text. A null date throws NullPointerException at
       * getTime.
       */
      private void setValueAsDate (Date date)
      {
         setValue(Long.toString(date.getTime()));
         setType(Date.class);
      }

      /**
       * A primitive class is recorded, so the type name becomes "int" rather than
       * java.lang.Integer. The long, double and boolean setters below do the same.
       */
      private void setValueAsInt (int integer)
      {
         setValue(Integer.toString(integer));
         setType(Integer.TYPE);
      }

      private void setValueAsLong (long integer)
      {
         setValue(Long.toString(integer));
         setType(Long.TYPE);
      }

      private void setValueAsDouble (double dbl)
      {
         setValue(Double.toString(dbl));
         setType(Double.TYPE);
      }

      private void setValueAsBool (boolean bool)
      {
         setValue(Boolean.toString(bool));
         setType(Boolean.TYPE);
      }

      public String getTypeName ()
      {
         return type;
      }

      public void setTypeName (String type)
      {
         this.type = type;
      }

      public Class<?> getType () throws ClassNotFoundException
      {
         if (getTypeName() == null)
            return null;

         return Class.forName(getTypeName());
      }

      public void setType (Class<?> type)
      {
         if (type == null)
            setTypeName(null);
         else
            setTypeName(type.getName());
      }

      public String getDescription ()
      {
         return description;
      }

      public void setDescription (String description)
      {
         this.description = description;
      }

      public String getDefaultValue ()
      {
         return defaultValue;
      }

      public void setDefaultValue (String defaultValue)
      {
         this.defaultValue = defaultValue;
      }

      public String getName ()
      {
         return name;
      }

      /**
       * Parse failures give null instead of an exception, so callers cannot tell a missing value
       * from a malformed one. "12" yields 12, while "12.5" or " 12" yield null.
       */
      private Integer getDerivedValueAsInt ()
      {
         if (getDerivedValue() == null)
            return null;

         try
         {
            return Integer.parseInt(getDerivedValue());
         }
         catch (NumberFormatException e)
         {
            // nicht an einer Zahl so interessiert
            return null;
         }
      }

      private Long getDerivedValueAsLong ()
      {
         if (getDerivedValue() == null)
            return null;

         try
         {
            return Long.parseLong(getDerivedValue());
         }
         catch (NumberFormatException e)
         {
            // nicht an einer Zahl so interessiert
            return null;
         }
      }

      /**
       * Double.parseDouble accepts forms such as "1e3", giving 1000.0, and ignores surrounding
       * whitespace.
       */
      private Double getDerivedValueAsDouble ()
      {
         if (getDerivedValue() == null)
            return null;

         try
         {
            return Double.parseDouble(getDerivedValue());
         }
         catch (NumberFormatException e)
         {
            // nicht an einer Zahl so interessiert
            return null;
         }
      }

      /**
       * The value must be epoch milliseconds as written by setDate. A formatted date text fails
       * the long parse and gives null.
       */
      private Date getDerivedValueAsDate ()
      {
         if (getDerivedValue() == null)
            return null;

         Long val = getDerivedValueAsLong();
         if (val == null)
            return null;

         return new Date(val);
      }

      /**
       * Case and surrounding spaces are ignored: " TRUE " becomes "true" and yields true, "0"
       * yields false, and anything else, such as "yes", yields null.
       */
      private Boolean getDerivedValueAsBool ()
      {
         String bool = getDerivedValue();
         if (bool == null)
            return null;

         bool = bool.toLowerCase().trim();
         if ("1".equals(bool) || "true".equals(bool))
            return true;
         if ("0".equals(bool) || "false".equals(bool))
            return false;
         else
            return null;
      }

      /**
       * Combines the six data fields with the usual multiplier 31, matching equals. The immutable
       * flag is left out, so an immutable copy equals and hashes like its source.
       */
      @Override
      public int hashCode ()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((defaultValue == null) ? 0 : defaultValue.hashCode());
         result = prime * result + ((description == null) ? 0 : description.hashCode());
         result = prime * result + ((list == null) ? 0 : list.hashCode());
         result = prime * result + ((name == null) ? 0 : name.hashCode());
         result = prime * result + ((type == null) ? 0 : type.hashCode());
         result = prime * result + ((value == null) ? 0 : value.hashCode());
         return result;
      }

      @Override
      public boolean equals (Object obj)
      {
         if (this == obj)
            return true;
         if (obj == null)
            return false;
         if (getClass() != obj.getClass())
            return false;
         final Entry other = (Entry) obj;
         if (defaultValue == null)
         {
            if (other.defaultValue != null)
               return false;
         }
         else if (!defaultValue.equals(other.defaultValue))
            return false;
         if (description == null)
         {
            if (other.description != null)
               return false;
         }
         else if (!description.equals(other.description))
            return false;
         // The lists are compared with List.equals, so element order matters.
         if (list == null)
         {
            if (other.list != null)
               return false;
         }
         else if (!list.equals(other.list))
            return false;
         if (name == null)
         {
            if (other.name != null)
               return false;
         }
         else if (!name.equals(other.name))
            return false;
         if (type == null)
         {
            if (other.type != null)
               return false;
         }
         else if (!type.equals(other.type))
            return false;
         if (value == null)
         {
            if (other.value != null)
               return false;
         }
         else if (!value.equals(other.value))
            return false;
         return true;
      }

   }

   /**
    * File the map was loaded from or created for; commit writes here. It stays null for maps from
    * streams or XML elements, for copies and for createEmpty().
    */
   private File srcFile;

   /**
    * Keyed by entry name. Every factory here passes a TreeMap, so iteration, export and keySet
    * follow key order.
    */
   private Map<String, TypedMap.Entry> entries;
   /**
    * Set only by createImmutable. It blocks clear and remove, and getEntry passes it on to the
    * entries it creates.
    */
   private boolean                     immutable;

   /**
    * True only when loadOrCreate(File, boolean) or createEmpty(File, boolean) is given true;
    * loadOrCreate(File) passes true.
    */
   private boolean                     canCommit;

   /**
    * writes this configuration back to the file.
    * 
    * @throws IOException
    */
   public void commit () throws IOException
   {
      if (!canCommit)
         throw new RuntimeException("this instance cannot commit");

      save(srcFile, true);
   }

   /**
    * Builds a new XML document with a root element named entries, fills it through exportData and
    * writes it to os. The stream is not closed here.
    */
   public void save (OutputStream os) throws IOException
   {
      XMLDocument doc = XML.newDocument();
      exportData(doc.createDocumentElement("entries"));
      XML.write(doc, os);
   }

   /**
    * The entry key is the class's fully qualified name, so two calls with the same class share one
    * entry.
    */
   public <T> PropertiesEntry<T> getProperties (Class<T> clazz)
   {
      return new PropertiesEntry<T>(clazz, clazz.getName());
   }

   public class PropertiesEntry<T>
   {

      private final Class<T> mType;
      private final String   mKey;

      private PropertiesEntry(Class<T> type, String key)
      {
         mType = type;
         mKey = key;
      }

      /**
       * Can be used to override some defaults.
       * 
       * @param t
       */
      public void setDefaults (T t)
      {
         Properties.overrideDefaults(mType, t);
      }

      /**
       * Returns the defaults. Never reads persisted data.
       */
      public T getDefaults ()
      {
         return Properties.autoImplement(mType);
      }

      /**
       * Load the previously set value, or the defaults if none was set.
       */
      public T load ()
      {
         // getEntry creates an empty entry when the key is missing, so loading also adds that key
         // to the map. The entry's default value is used when no value is set.
         String jsonText = getEntry(mKey).getString(null);
         if (jsonText == null)
         {
            return Properties.autoImplement(mType);
         }
         JSONObject json = new JSONObject(jsonText);
         return Properties.read(mType, json).get();
      }

      /**
       * Save the given value.
       * 
       * @param t
       * @throws IOException
       */
      public void commit (T t) throws IOException
      {
         // The JSON text is stored in memory first. The file is written only when this map can
         // commit; otherwise the change stays in memory until the map is saved.
         JSONObject json = Properties.write(mType, t, JSONObject.class).get();
         getEntry(mKey).setString(json.toString());

         if (canCommit())
         {
            TypedMap.this.commit();
         }
      }
   }

   /**
    * With atomicity, the data goes to a temp file named from System.nanoTime in the target's
    * directory and is synced. Only after a complete write is the target deleted and replaced by
    * renaming. A failed write leaves the target untouched. Without atomicity the target is
    * overwritten in place, so a failure can leave it partly written.
    */
   public void save (File targetFile, boolean atomicity) throws IOException
   {

      File tempFile = null;
      if (atomicity)
      {
         tempFile = new File(targetFile.getParentFile(), System.nanoTime() + ".tmp.xml");
      }
      else
         tempFile = targetFile; // No atomicity

      FileOutputStream os = new FileOutputStream(tempFile);
      boolean written = false;
      try
      {
         save(os);
         written = true;
      }
      finally
      {
         if (atomicity)
         {
            // Forces the file contents to the device before the rename, so the renamed file does
            // not appear with data still unwritten.
            os.getFD().sync();
         }
         os.close();

         if (atomicity && written)
         {
            // Swap the files
            targetFile.delete();
            tempFile.renameTo(targetFile);
         }
      }
   }

   public boolean isImmutable ()
   {
      return immutable;
   }

   public boolean canCommit ()
   {
      return canCommit;
   }

   /**
    * Writes one entry element per entry, in backing map order, with five text fields as
    * attributes. A list becomes a child list element holding one e element per string, in list
    * order, which is the layout importInternal reads back.
    */
   public void exportData (XMLElement parent)
   {
      for (Entry e : entries.values())
      {
         XMLElement entryElem = parent.createChildElement("entry");
         entryElem.setAttribute("name", e.getName());
         entryElem.setAttribute("value", e.getValue());
         entryElem.setAttribute("type", e.getTypeName());
         entryElem.setAttribute("default", e.getDefaultValue());
         entryElem.setAttribute("desc", e.getDescription());
         if (e.getStrings() != null)
         {
            XMLElement listElem = entryElem.createChildElement("list");
            for (String str : e.getStrings())
            {
               listElem.createChildElement("e").setValue(str);
            }
         }
      }
   }

   /**
    * The resulting map has no source file and cannot commit.
    */
   public static TypedMap importData (XMLElement elem)
   {
      Map<String, Entry> m = importInternal(elem);
      return new TypedMap(m);
   }

   /**
    * Treats every child of elem as an entry, whatever its tag. A later element with the same name
    * replaces an earlier one. All entries are created mutable, so immutability is never restored
    * from XML.
    */
   private static Map<String, Entry> importInternal (XMLElement elem)
   {
      Map<String, Entry> m = new TreeMap<String, Entry>();

      for (XMLElement entryElem : elem)
      {
         String name = entryElem.getAttribute("name");
         String value = entryElem.getAttribute("value");
         String type = entryElem.getAttribute("type");
         String description = (entryElem.getAttribute("desc"));
         String defaultValue = (entryElem.getAttribute("default"));
         List<String> list = null;
         XMLElement listElem = entryElem.getChildElement("list");
         if (listElem != null)
         {
            list = new ArrayList<String>();

            List<XMLElement> elems = listElem.getChildElements();
            for (XMLElement item : elems)
            {
               list.add(item.getValue());
            }
         }
         m.put(name, new Entry(name, value, description, defaultValue, type, list, false));
      }

      return m;
   }

   /**
    * The stream is closed in the finally block even when parsing throws.
    */
   private static Map<String, Entry> read (File xmlFile) throws IOException, SAXException, ParserConfigurationException
   {
      FileInputStream fin = new FileInputStream(xmlFile);
      try
      {
         return read(fin);
      }
      finally
      {
         fin.close();
      }
   }

   private static Map<String, Entry> read (InputStream xmlStream) throws IOException, SAXException,
            ParserConfigurationException
   {
      XMLDocument doc = XML.load(xmlStream);
      return importInternal(doc.getDocumentElement());
   }

   public void save (File targetFile) throws IOException
   {
      save(targetFile, true);
   }

   public static TypedMap loadOrCreate (File xmlFile)
   {
      return loadOrCreate(xmlFile, true);
   }

   /**
    * A missing or zero-length file yields an empty map bound to that file. Any failure while
    * reading is logged as a warning and also yields an empty map bound to the file, so a later
    * commit replaces that file with the current contents.
    */
   public static TypedMap loadOrCreate (File xmlFile, boolean canCommit)
   {
      if (!xmlFile.exists() || xmlFile.length() == 0)
         return TypedMap.createEmpty(xmlFile, canCommit);

      try
      {
         FileInputStream fin = new FileInputStream(xmlFile);
         try
         {
            Map<String, Entry> entries = read(xmlFile);
            TypedMap m = new TypedMap(entries);
            m.srcFile = xmlFile;
            m.canCommit = canCommit;
            return m;
         }
         finally
         {
            fin.close();
         }
      }
      catch (Exception e)
      {
         Logger logger = LoggerFactory.getLogger(TypedMap.class);
         logger.warn("not able to load cwconfig from " + xmlFile, e);
         return TypedMap.createEmpty(xmlFile, canCommit);
      }

   }

   /**
    * Parser errors are rethrown as IOException and the stream is left open. The map has no source
    * file, so its commit throws.
    */
   public static TypedMap loadOrCreate (InputStream xmlStream) throws IOException
   {
      Map<String, Entry> entries;
      try
      {
         entries = read(xmlStream);
      }
      catch (SAXException e)
      {
         throw new IOException(e);
      }
      catch (ParserConfigurationException e)
      {
         throw new IOException(e);
      }
      TypedMap m = new TypedMap(entries);
      return m;
   }

   public static TypedMap createEmpty ()
   {
      Map<String, Entry> treeMap = new TreeMap<String, TypedMap.Entry>();
      return new TypedMap(treeMap);
   }

   public static TypedMap createEmpty (File cfgFile, boolean canCommit)
   {
      Map<String, Entry> treeMap = new TreeMap<String, TypedMap.Entry>();
      TypedMap m = new TypedMap(treeMap);
      m.srcFile = cfgFile;
      m.canCommit = canCommit;
      return m;
   }

   /**
    * Each Entry is duplicated with its copy constructor, so value edits on the copy do not reach
    * the source. The copy keeps each entry's immutable flag, but not the map's flag, its source
    * file or its commit permission.
    */
   public static TypedMap copy (TypedMap map)
   {
      TreeMap<String, Entry> treeMap = new TreeMap<String, TypedMap.Entry>();
      for (Entry e : map.entries.values())
      {
         treeMap.put(e.getName(), new Entry(e));
      }
      TypedMap m = new TypedMap(treeMap);
      return m;
   }

   /**
    * Both flags are needed: the map flag stops clear and remove, and the entry flags stop value
    * changes.
    */
   public static TypedMap createImmutable (TypedMap map)
   {
      TypedMap copy = copy(map);
      copy.immutable = true;
      for (Entry e : copy.entries.values())
         e.immutable = true;
      return copy;
   }

   /**
    * Uses the given map directly, without copying. immutable and canCommit start false.
    */
   protected TypedMap(Map<String, Entry> entries)
   {
      this.entries = entries;
   }

   protected static Map<String, String> createMap ()
   {
      return new TreeMap<String, String>();
   }

   public void clear ()
   {
      if (immutable)
         throw new RuntimeException("This instance is immutable.");
      entries.clear();
   }

   public boolean containsKey (Object key)
   {
      return entries.containsKey(key);
   }

   public boolean containsValue (Object value)
   {
      throw new NotYetImplementedException();
   }

   public Set<java.util.Map.Entry<String, String>> entrySet ()
   {
      return new MyEntrySet();
   }

   @Override
   public boolean equals (Object obj)
   {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      if (getClass() != obj.getClass())
         return false;
      final TypedMap other = (TypedMap) obj;
      if (entries == null)
      {
         if (other.entries != null)
            return false;
      }
      else if (!entries.equals(other.entries))
         return false;
      return true;
   }

   /**
    * Returns only the single value, never the default or the list. A key that is not yet present
    * gets an empty entry from getEntry, so containsKey and size change after the call. A key that
    * is not a String throws ClassCastException.
    */
   public String get (Object key)
   {
      return getEntry((String) key).getValue();
   }

   public int hashCode ()
   {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((entries == null) ? 0 : entries.hashCode());
      return result;
   }

   public boolean isEmpty ()
   {
      return entries.isEmpty();
   }

   public Set<String> keySet ()
   {
      return entries.keySet();
   }

   /**
    * Returns the value just stored, not the previous one. A new key is first created through
    * getEntry.
    */
   public String put (String key, String value)
   {
      getEntry(key).setValue(value);
      return value;
   }

   public void putAll (Map<? extends String, ? extends String> t)
   {
      for (java.util.Map.Entry<? extends String, ? extends String> e : t.entrySet())
      {
         put(e.getKey(), e.getValue());
      }
   }

   /**
    * Returns the removed entry's single value, so an entry that holds only a list, or nothing,
    * yields null just like a missing key.
    */
   public String remove (Object key)
   {
      if (immutable)
         throw new RuntimeException("This instance is immutable.");
      Entry v = entries.remove(key);
      if (v == null)
         return null;

      return v.getValue();
   }

   public int size ()
   {
      return entries.size();
   }

   /**
    * A snapshot, not a view: later map changes are not reflected, and entries holding only a list
    * contribute null.
    */
   public Collection<String> values ()
   {
      ArrayList<String> a = new ArrayList<String>(entries.size());
      Collection<Entry> v = entries.values();
      for (Entry e : v)
      {
         a.add(e.getValue());
      }
      return a;
   }

   /**
    * Creates an entry if none is present. A consumer can use that to just
    * provide a description.
    * 
    * @param key
    * @return the existing or newly created entry
    */
   public Entry getEntry (String key)
   {
      Entry v = entries.get(key);
      if (v == null)
      {
         // The new entry takes this map's immutable flag.
         v = new Entry(key, null, null, null, null, null, immutable);
         entries.put(key, v);
      }
      return v;
   }

   /**
    * Live view over the backing map that adapts each Entry to a Map.Entry<String, String>. Its
    * size comes from the map.
    */
   private class MyEntrySet extends AbstractSet<Map.Entry<String, String>>
   {
      public Iterator<java.util.Map.Entry<String, String>> iterator ()
      {
         return new Iterator<java.util.Map.Entry<String, String>>() {

            // Walks the backing map's entry set directly, so remove on this iterator removes the
            // entry from the map.
            Iterator<java.util.Map.Entry<String, Entry>> other = entries.entrySet().iterator();

            public void remove ()
            {
               other.remove();
            }

            public java.util.Map.Entry<String, String> next ()
            {
               return new java.util.Map.Entry<String, String>() {
                  // Advances the backing iterator when the wrapper is created, so each call to
                  // next consumes exactly one backing entry and throws NoSuchElementException when
                  // none is left.
                  java.util.Map.Entry<String, Entry> next = other.next();

                  // Writes the single value of the underlying Entry, so it throws on an immutable
                  // entry. The returned old value is the single value, even when getValue showed a
                  // list.
                  public String setValue (String value)
                  {
                     String oldValue = next.getValue().getValue();
                     next.getValue().setValue(value);
                     return oldValue;
                  }

                  // A list entry is shown as its strings joined by UtilText.join with a comma
                  // separator and wrapped in braces; otherwise the single value is returned.
                  public String getValue ()
                  {
                     if (next.getValue().getStrings() != null)
                        return "{" + UtilText.join(next.getValue().getStrings(), ",") + "}";
                     else
                        return next.getValue().getValue();
                  }

                  public String getKey ()
                  {
                     return next.getKey();
                  }

                  @Override
                  public String toString ()
                  {
                     return next.getKey() + "->" + next.getValue().getValue() + "(" + next.getValue().getStrings()
                              + ")";
                  }

               };
            }

            public boolean hasNext ()
            {
               return other.hasNext();
            }
         };
      }

      public int size ()
      {
         return TypedMap.this.size();
      }
   }

}
