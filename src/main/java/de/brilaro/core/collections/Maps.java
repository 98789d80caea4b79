/*
 * Builds sorted string maps and moves them in two formats. A two-level map is written as nested
 * JSON objects through JSONObject. A list of maps goes into a binary DataOutput layout that read
 * takes apart in the same order: an int map count, then for each map an int entry count followed
 * by key and value as UTF strings.
 */
package de.brilaro.core.collections;

import de.brilaro.core.json.JSONException;
import de.brilaro.core.json.JSONObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Helper methods to create, serialize and deserialize string maps.
 */
public class Maps
{
   
   /**
    * Creates an string map with the given key-value pairs.
    * 
    * @param kv
    */
   public static Map<String, String> mapOf(String ... kv) {
      // Arguments pair up as key then value, and a null array or an odd count throws. A repeated
      // key keeps its last value and keys come out sorted: mapOf("b","2","a","1") gives {a=1,
      // b=2}.
      if (kv == null || kv.length % 2 != 0) {
         throw new IllegalArgumentException();
      }
      Map<String, String> map = createMap();
      for (int i = 0; i < kv.length; i += 2) {
         map.put(kv[i], kv[i + 1]);
      }
      return map;
   }
   
   
   public static void writeAsJSON(String key, Map<String, String> map, OutputStream out) throws JSONException, IOException {
      // The map is wrapped as the only entry of an outer map so the nested writer can be reused,
      // and the JSON holds one top-level key.
      Map<String, Map<String, String>> nested = new TreeMap<String, Map<String, String>>();
      nested.put(key, map);
      writeAsJSON(nested, out);
   }
   
   
   public static void writeAsJSON(Map<String, Map<String, String>> map, OutputStream out) throws JSONException, IOException {
      JSONObject jo = new JSONObject();
      
      for (Map.Entry<String, Map<String, String>> e1 : map.entrySet()) {
         JSONObject jo2 = new JSONObject();
         jo.put(e1.getKey(), jo2);
         for (Map.Entry<String, String> e2 : e1.getValue().entrySet()) {
            jo2.put(e2.getKey(), e2.getValue());
         }
      }
      jo.write(out);
   }
   
   
   public static Map<String, Map<String, String>> readAsJSON(InputStream is) {
      JSONObject jo = JSONObject.read(is);
      Map<String, Map<String, String>> ret = new TreeMap<String, Map<String, String>>();
      
      // The input is read as two levels: each top-level value is taken as an object and each inner
      // value as a string.
      for (String key1 : (Set<String>) jo.keySet()) {
         JSONObject jo2 = jo.getJSONObject(key1);
         Map<String, String> map = new TreeMap<String, String>();
         
         ret.put(key1, map);
         
         for (String key2 : (Set<String>) jo2.keySet()) {
            String value2 = jo2.getString(key2);
            
            map.put(key2, value2);
         }
      }
      return ret;
   }
   
   
   public static void write(List<Map<String, String>> list, DataOutput out) throws IOException {
      
      out.writeInt(list.size());
      
      for (Map<String, String> el : list) {
         out.writeInt(el.size());
         for (java.util.Map.Entry<String, String> entry : el.entrySet()) {
            out.writeUTF(entry.getKey());
            String value = entry.getValue();
            // A null value is written as an empty string, so read gives back "" where null was
            // written.
            if (value == null) {
               value = new String();
            }
            out.writeUTF(value);
         }
      }
      
   }
   
   
   public static List<Map<String, String>> read(DataInput in) throws IOException {
      List<Map<String, String>> list = new ArrayList<Map<String, String>>();
      
      int outerCount = in.readInt();
      for (int i = 0; i < outerCount; i++) {
         // Each map comes back as a TreeMap, so entry order follows the keys, not the order they
         // were written in.
         Map<String, String> el = createMap();
         
         int innerCount = in.readInt();
         for (int j = 0; j < innerCount; j++) {
            String key = in.readUTF();
            String value = in.readUTF();
            el.put(key, value);
         }
         list.add(el);
      }
      
      return list;
      
   }
   
   
   private static Map<String, String> createMap() {
      return new TreeMap<String, String>();
   }
   
}
