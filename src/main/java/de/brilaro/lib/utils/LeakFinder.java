/*
 * Walks an object graph from a root by reflection and records every reference path that reaches a
 * target object, or any object that a pluggable Criteria accepts. Each walk keeps an explicit LIFO
 * list of StackCall entries, each pairing an object with the LeakInstanceStack path that led to
 * it, and expands arrays element by element and other objects field by field. A visited set makes
 * the walk cycle safe and is cleared before and after each search. Found paths can be passed
 * through mergeStacks, which keeps the shortest twenty, and print, which logs them.
 * findBigNativeAllocations logs native heap statistics and then uses HierachyLooper with a
 * large-bitmap Criteria.
 */
package de.brilaro.lib.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Debug;
import android.os.Looper;

import de.brilaro.lib.collections.IdentityHashSet;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides a bunch of routines to find leaks.
 * So basically a leak is given by a class / instance.
 * In order to work, there must be at least one reference to a host root, normally this
 * is the Android Application instance or a Thread instance. 
 */
public class LeakFinder {
    /**
     * Shared by both traversal variants; find clears it before and after the walk, so each search
     * starts empty and the set does not keep the graph reachable once the search returns.
     */
    private IdentityHashSet<Object> mVisitedMembers = new IdentityHashSet<Object>();
    /**
     * These exclusion flags are true here and nothing in the class changes them, so the iterative
     * walk always applies every one of them.
     */
    private boolean mIgnoreAndroidMessageQueue = true;
    

    private boolean mIgnoreMainThread = true;    
    private boolean mIgnoreWeakReferences = true;
    private boolean mIgnoreApplication = true;
    private boolean mIgnoreActivityThread = true;
    private boolean mIgnoreChildrenThreads = true;
    
    
    /**
     * Current depth of the recursive find; it is incremented on entry and decremented on every
     * return path, and a warning is logged when it reaches 50.
     */
    private int bullshietyDepth;
   
    
    /**
     * Logs native heap size, free and used memory in MB, then searches below root for large live
     * bitmaps and logs the shortest paths to them.
     */
    public static void findBigNativeAllocations(Object root){
    	//at first, i want to know whats up
    	float nativeHeapSize = (float) Debug.getNativeHeapSize() / 1024f / 1024f;
    	float nativeHeapFree = (float) Debug.getNativeHeapFreeSize() / 1024f / 1024f;
    	float nativeHeapUsed = (float) Debug.getNativeHeapAllocatedSize() / 1024f / 1024f;
    	Log.w(LeakFinder.class, "My native heap statistics are: ");
    	Log.w(LeakFinder.class, nativeHeapSize, " MB total" );
    	Log.w(LeakFinder.class,nativeHeapFree, " MB free ");
    	Log.w(LeakFinder.class, nativeHeapUsed, " MB used " );
    	
    	 // Matches non-recycled Bitmap objects whose pixel data reaches MIN_SIZE bytes, and never
    	 // prunes any field.
    	 Criteria crit = new Criteria() {
    		private final int S500kb = 524288;
    		private final int SPICVIEWSIZE = 193600;

    		 
    		 
			@Override
			public boolean ignore(StackCall activeCall, String fieldName,
					Object fieldValue) {
				return false;
			}
			// 193600 bytes equals a 220 by 220 bitmap at 4 bytes per pixel.
			private int MIN_SIZE = SPICVIEWSIZE;
			// Overwritten on every match and read by toString, which HierachyLooper calls right
			// after a successful applyable.
			private float mMBSize;
			@Override
			public boolean applyable(StackCall activeCall) {
				boolean res = false;
				if (activeCall.root instanceof Bitmap){
					Bitmap bmap= (Bitmap)activeCall.root;
					if (!bmap.isRecycled()){
						// Stays -1 when the config is null or not listed below, which makes bytes
						// negative so the bitmap is never reported.
						int pixelSizeByte = -1;
						Bitmap.Config cfg = bmap.getConfig();
						if (cfg!=null){
							
							switch (cfg){
							case ARGB_8888:
								pixelSizeByte = 4;
								break;
							case ARGB_4444:
								pixelSizeByte = 2;
								break;
							case ALPHA_8:
								pixelSizeByte = 1;
								break;
							case RGB_565:
								pixelSizeByte = 2;
								break;
							}
						}
						
						// Example: a 300x200 RGB_565 bitmap gives 2*200*300 = 120000 bytes and is
						// skipped, while ARGB_8888 gives 240000 bytes, is reported, and sets
						// mMBSize to about 0.229.
						int bytes = (pixelSizeByte * bmap.getHeight() * bmap.getWidth() );
						if (bytes >= MIN_SIZE){
							mMBSize = bytes / 1024f / 1024f;
							res = true;
						}
					}
				}
				return res;
			}
			
			@Override
			public String toString() {
				return "Object with more than " + MIN_SIZE + " bytes (" + mMBSize + "MB) in size";
			}
		};
		HierachyLooper looper = new HierachyLooper();
		
    	List<LeakInstanceStack> res = looper.find(root, crit);

    	// print applies mergeStacks itself as well before logging.
    	List<LeakInstanceStack> mres = LeakFinder.mergeStacks(res);
    	
    	LeakFinder.print(mres);
    	
    	
    }
    
    /**
	 * Searches the object graph below root for reference paths to leakedObject.
	 */
    public List<LeakInstanceStack> find(Object root, Object leakedObject) {
    	Log.w(getClass(), "Please wait, searching for leaks in complete VM hierarchy....");
        mVisitedMembers.clear();
        List<LeakInstanceStack> infos = new ArrayList<LeakInstanceStack>();
        // The path starts with no elements; root and the target are kept only for the header in
        // toString.
        LeakInstanceStack path = new LeakInstanceStack(root,leakedObject);
        
        // Paths reaching leakedObject are appended to infos during the walk.
        findIterative(root, leakedObject,infos,path);
        
        mVisitedMembers.clear();
        
        return infos;
    }

    /**
     * Returns true for null and for values treated as leaves: boxed numbers, characters, strings,
     * WeakReference objects and the listed array types. Callers never push such values, so null
     * fields and weak referents are not followed.
     */
    public static boolean isPrimitiv(Object o){
    	boolean res = true;
    	if (o!=null){
    	
    		Class<?> c = (Class<?>)o.getClass();
            if (c.isPrimitive() ||
                    o instanceof WeakReference ||
                    c == Integer.class ||
                    c == Float.class ||
                    c == Byte.class ||
                    c == Long.class ||
                    c == Short.class ||
                    c == Double.class ||
                    c == Character.class ||
                    c == Integer.TYPE ||
                    c == Float.TYPE ||
                    c == Byte.TYPE ||
                    c == Long.TYPE ||
                    c == Short.TYPE ||
                    c == Double.TYPE ||
                    c == Character.TYPE||
                    o instanceof String[] ||
                    o instanceof Integer[] ||
                    o instanceof int[] ||
                    o instanceof byte[] ||
                    o instanceof Byte[] ||
                    c == String.class
                    ){
            	res = true;
            }
            else res = false;
    	}
    	return res;
    }
     
    /**
     * Helper to hold the trace path within the hierachy
     */
    public static class LeakInstanceStack implements Cloneable{
    	/**
    	 * Builds a summary entry instead of a path; toString then reports only the number of
    	 * further paths.
    	 */
    	public LeakInstanceStack(int nmore) {
			mMore =nmore;
		}

    	/**
    	 * 
    	 * @param root the root object to start search
    	 * @param leak the leaked object to search for
    	 */
    	public LeakInstanceStack(Object root, Object leak) {
			this.mRoot = root;
    		this.mLeak = leak;
		}

    	/**
    	 * some message to see what is going on there
    	 * this is important if you use a criteria for distinguishing between indication
    	 * of different violations
    	 */
    	private String mMessage;
    	
    	/**
    	 * -1 marks a normal path; any other value makes this a summary entry.
    	 */
    	private int mMore = -1;
		private Object mLeak ;
		private Object mRoot;
        
		
		
		public String getMessage() {
			return mMessage;
		}
		
		/**
		 * set some text to this instance for debugging, so when you call toString() 
		 * you will get the result.
		 * @param mMessage
		 */
		public void setMessage(String mMessage) {
			this.mMessage = mMessage;
		}

		/**
         * Beware, first call to add first path element and second one leads to the leak
         */
        private LinkedList<ObjectInstanceElement> mStack = new LinkedList<ObjectInstanceElement>();
        
        /**
         * Appends at the end, so the element order follows the order of descent.
         */
        public void add(ObjectInstanceElement elem){
            mStack.add(elem);
        }
        
        @Override
        public LeakInstanceStack clone(){
        	 // Gives each branch its own copy of the element list so siblings do not share
        	 // elements; the elements themselves are shared, and mMessage and mMore are not
        	 // carried over.
        	 LeakInstanceStack is = new LeakInstanceStack(mRoot, mLeak);
             is.mStack = (LinkedList<ObjectInstanceElement>) mStack.clone();
             return is;
        }
        
        public String toString(){
			if (mMore != -1){
				return "...and " + mMore + " more paths to the leaked object";
			}
			else {
				StringBuilder sb = new StringBuilder();
				sb.append("instance of ");
				sb.append(mMessage);
	            sb.append(" was leaked at ");
	            sb.append("/");
	            sb.append("[");
	            sb.append(mRoot.getClass().getName());
	            sb.append("]");
	            sb.append("\n");
	            
				  // Each element gets two more dashes than the previous one, for example
				  // ">.mField[...]" then "-->.mNext[...]".
				  int indent = 0;
				  for (ObjectInstanceElement elem : mStack){
				  
					  for (int i = 0; i < indent; i++){
						  sb.append("-");
					  }
					  sb.append(">");
					  sb.append(".");
					  sb.append(elem);
					  sb.append("\n");
					  indent += 2; //offset/indent
				  }
			        
			  return sb.toString();
			}
	        
	    }
  
    }
    
    /**
     * A reflection based field instance descriptor.
     * Helper class.
     *
     */
    public static class ObjectInstanceElement implements Cloneable{
        /**
         * One step of a path: the field name, or an index label for array elements, and the object
         * found there.
         */
        public Object fieldValue;
        public String fieldName;
        public ObjectInstanceElement(String name, Object value){
            this.fieldName = name;
            this.fieldValue = value;
        }
        
        @Override
        public String toString(){
            // Values come from the traversals only after isPrimitiv rejected them, so fieldValue
            // is non-null there.
            return fieldName + "[" + fieldValue.getClass().getName() + "]";
        }
    }
    
    
    /**
     * A pending node of the walk: the object still to be examined and the path that reached it.
     */
    public static class StackCall{
    	public Object root;
    	public LeakInstanceStack parentPath;
    	public StackCall(Object obj, LeakInstanceStack parentPath) {
			this.root = obj;
			this.parentPath = parentPath;
		}
    	
    }
    /**
     * Depth-first walk without recursion, so deep graphs do not grow the thread stack; the loop
     * ends when no pending calls remain.
     */
    private void findIterative(Object r, Object leakedObject, List<LeakInstanceStack> infos, LeakInstanceStack pp) {
    	LinkedList<StackCall> calls = new LinkedList<StackCall>();
    	calls.add(new StackCall(r,pp));
    	
    	do {
    		// Taking the last entry while children are appended at the end makes the list behave
    		// as a stack, so the most recently found child is examined first.
    		StackCall activeCall = calls.getLast();
    		// The target check comes before the visited check, so each distinct path reaching the
    		// target is recorded and the target itself is never expanded.
    		if (activeCall.root == leakedObject){
    			infos.add(activeCall.parentPath);
    			calls.remove(activeCall);
    			continue;
    		}
    		// Skips objects already expanded, null, and instances of this class, so the finder
    		// does not walk its own visited set.
    		if (!mVisitedMembers.contains(activeCall.root)&& activeCall.root != null && activeCall.root.getClass() != this.getClass())
            {
                // Objects are marked when expanded, not when pushed, so one object may be pushed
                // several times but is expanded only once.
                mVisitedMembers.add(activeCall.root);
                //check for stack depth
                if (activeCall.parentPath.mStack.size() > 100){
                	calls.remove(activeCall);
                	continue;
                }
                
                if (activeCall.root instanceof Object[]){
                    Object[] objs = (Object[])activeCall.root;
                    for (int i = 0; i < objs.length; i++){
                        Object o = objs[i];
                        if (!isPrimitiv(o)){
                            LeakInstanceStack p = activeCall.parentPath.clone();
                            // Array elements are labelled with their index in parentheses, for
                            // example "(3)".
                            ObjectInstanceElement c = new ObjectInstanceElement("(" + i + ")", o);
                            p.add(c);
                            calls.add(new StackCall(o,p));
                        }
                    }
                    // StackCall keeps Object.equals, so this removes exactly this entry even
                    // though its children were appended after it.
                    calls.remove(activeCall);
                }
                else { //non array
                    // Includes inherited and static fields, so static references held by a class
                    // are followed through any instance of it.
                    List<Field> fields = getFieldsFromClassHierarchie(activeCall.root.getClass()); 
         
                    for (int i = 0; i < fields.size(); i++){
                        try {
                            Field f = fields.get(i);
                            String name = f.getName();
                            Object value = f.get(activeCall.root);
                            if (isPrimitiv(value)){
                                //skip
                            }
                            else {
                            	// Fields named mMessages are skipped by name alone, whatever their
                            	// declaring class.
                            	if (mIgnoreAndroidMessageQueue && name.equals("mMessages")){
                                	Log.w(getClass(), "ignoring "+ f);
                                }
                                else  if (mIgnoreMainThread && value == Looper.getMainLooper().getThread()){
                                	Log.w(getClass(), "ignoring "+ f);
                                }
                                else if (mIgnoreWeakReferences && (value instanceof WeakReference) || value instanceof WeakReference[]){
                                	Log.w(getClass(), "ignoring "+ f);
                                }
                                else if (mIgnoreApplication && ( value!=null && value.getClass() == Application.class)){
                                	Log.w(getClass(), "ignoring "+ f);
                                }
                                else if (mIgnoreActivityThread && ( value!=null && value.getClass().getName().equals("android.app.ActivityThread"))){
                                	Log.w(getClass(), "ignoring "+ f);
                                }
                                else if (mIgnoreChildrenThreads && value!=null && value instanceof Thread[]){
                                	Log.w(getClass(), "ignoring "+ f);
                                }

                                else {
                                    LeakInstanceStack p = activeCall.parentPath.clone();
                                    ObjectInstanceElement c = new ObjectInstanceElement(name, value);
                                    p.add(c);
                                    calls.add(new StackCall(value,p));
                                    
                                }
                            }
             
                        } 
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    calls.remove(activeCall);
                } //-- end non-array
                
            }
            else {
            	calls.remove(activeCall);
            }
    		
    		
			
		} while (calls.size() > 0);
    	
    }
    

    /**
     * Recursive variant of the search for reference paths from root to leakedObject.
     */
    private void find(Object root, Object leakedObject,List<LeakInstanceStack> infos,LeakInstanceStack parentPath)
    {
    	// Recursive form of the same search, with the depth counter used only for the warning at
    	// 50.
    	bullshietyDepth++;
    	if (bullshietyDepth==50){
    		Log.w(getClass(), "damn shit, recursion to depth");
    	}
    	
        if (root == leakedObject){
            infos.add(parentPath);
            bullshietyDepth--;
            return;
        }
        // Arrays are handled before the visited check, so an array is never added to the visited
        // set; elements are labelled "[i]" here.
        if (root instanceof Object[]){
            Object[] objs = (Object[])root;
            for (int i = 0; i < objs.length; i++){
                Object o = objs[i];
                if (isPrimitiv(o)==false){
                    LeakInstanceStack p = parentPath.clone();
                    ObjectInstanceElement c = new ObjectInstanceElement("["+i+"]",o);
                    p.add(c);
                    find(o,leakedObject,infos,p);
                }
            }
            bullshietyDepth--;
            return;
        }
        else if (mVisitedMembers.contains(root) || root == null || root.getClass() == this.getClass()){
        	bullshietyDepth--;
            return;
        }
        
        mVisitedMembers.add(root);
        
    
        List<Field> fields = getFieldsFromClassHierarchie(root.getClass()); 
 
        for (int i = 0; i < fields.size(); i++){
            try {
                Field f = fields.get(i);
                String name = f.getName();
                Object value = f.get(root);
                if (isPrimitiv(value)){
                    //skip
                }
                else {
                	// Only three exclusions apply in this variant, and continue moves straight to
                	// the next field.
                	if (mIgnoreAndroidMessageQueue && name.equals("mMessages")){
                    	Log.w(getClass(), "ignoring "+ f);
                    	continue;
                    }
                    else  if (mIgnoreMainThread && value == Looper.getMainLooper().getThread()){
                    	Log.w(getClass(), "ignoring "+ f);
                    	continue;
                    }
                    else if (mIgnoreApplication && ( value!=null && value.getClass() == Application.class)){
                    	Log.w(getClass(), "ignoring "+ f);
                    	continue;                    
                    }
                    
                    // Only logs fields named mCallbackList; the walk still descends into them.
                    if (name.equals("mCallbackList")){
                    	Log.w(getClass(), "bla "+ f);
                    }
                    
                    LeakInstanceStack p = parentPath.clone();
                    ObjectInstanceElement c = new ObjectInstanceElement(name, value);
                    p.add(c);
                    find(value,leakedObject,infos,p);
                }
 
            } 
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        bullshietyDepth--;
    }
 
    
    public static  List<LeakInstanceStack> mergeStacks(List<LeakInstanceStack> leaks){
    	// Sorts the caller's list in place, shortest path first.
    	Collections.sort(leaks, new Comparator<LeakInstanceStack>() {

			@Override
			public int compare(LeakInstanceStack object1,
					LeakInstanceStack object2) {

				return object1.mStack.size() - object2.mStack.size();
			}
		});
    	// Example: 35 paths yield the 20 shortest plus an entry reading "...and 15 more paths",
    	// while 7 paths are all kept with no summary entry.
    	int s = 20;;
    	if (leaks.size() > s){
    		s = 20;
    	}
    	else {
    		s = leaks.size();
    	}
    	List<LeakInstanceStack> res = new ArrayList<LeakFinder.LeakInstanceStack>(s);
    	for (int i = 0; i < s; i++){
    		res.add(leaks.get(i));
    	}
    	// The summary entry is appended whenever exactly 20 paths were kept.
    	if (s == 20)
    		res.add(new LeakInstanceStack(leaks.size()-20));
    	
    	return res;
    }
    
    /**
     * Trims the list with mergeStacks, logs the count, then logs each entry's toString text.
     */
    public static void print(List<LeakInstanceStack> leaks){
    	List<LeakInstanceStack> l = mergeStacks(leaks);
    	
        if (l.size()==0){
        	Log.w(LeakFinder.class, "found no leaks, everything is great");
        }
        else {
        	// The count includes the summary entry when one was appended.
        	Log.w(LeakFinder.class, "WARNING: found ", l.size(), " leaks");
        }
        
        for (LeakInstanceStack leak : l){
            Log.w(LeakFinder.class, leak);
        }
    }
    
    /**
     * Collects declared fields of c and each superclass up to the top of the hierarchy, subclass
     * fields first.
     */
    public static List<Field> getFieldsFromClassHierarchie(Class<?> c){
        List<Field> res = new ArrayList<Field>();
        Class<?> parent = c;
        while (parent != null) {
            Field[] fields = parent.getDeclaredFields();
            // Makes private and protected fields readable so Field.get succeeds in the traversals.
            Field.setAccessible(fields, true);
            for (int i = 0; i < fields.length; i++) {
                res.add(fields[i]);
            }
            parent = parent.getSuperclass();
        }
        return res;

    }
    
    
    
    /**
     * The same depth-first walk, with matching and pruning taken from a Criteria instead of
     * identity with one target.
     */
    public static class HierachyLooper{
    	/**
    	 * Kept separate from the outer class's set, so this walk does not depend on a LeakFinder
    	 * instance.
    	 */
    	private IdentityHashSet<Object> mVisitedMembers = new IdentityHashSet<Object>();
    	/**
    	 * Limit on path depth before a branch is dropped. It is larger than the fixed 100 used
    	 * by LeakFinder.
    	 */
    	private int mStackCallDepth = 200;

    	/**
    	 * Iterate in cyclic hierachies. Already visited members are skipped,
    	 * so this implementation is cycle safe.
    	 */
    	public  List<LeakInstanceStack> find(Object root, Criteria criteria) {
        	Log.w(getClass(), "Please wait, searching for leaks in complete VM hierarchy....");
            mVisitedMembers.clear();
            List<LeakInstanceStack> infos = new ArrayList<LeakInstanceStack>();
            // The Criteria object is stored as the path's second argument in place of a target
            // object.
            LeakInstanceStack path = new LeakInstanceStack(root,criteria);
            
            findIterative(root, criteria,infos,path);
            
            mVisitedMembers.clear();
            
            return infos;
        }

		private void findIterative(Object r, Criteria criteria, List<LeakInstanceStack> infos, LeakInstanceStack pp) {
	    	LinkedList<StackCall> calls = new LinkedList<StackCall>();
	    	calls.add(new StackCall(r,pp));
	    	
	    	do {
	    		StackCall activeCall = calls.getLast();
	    		// applyable is asked before the visited and null checks, so the criteria sees
	    		// every pending object, including repeats.
	    		boolean apply = criteria.applyable(activeCall);
	    		// Each matching object is reported only once, for the first path that reaches it,
	    		// and its children are not explored.
	    		if (apply && !mVisitedMembers.contains(activeCall.root)){
	    			mVisitedMembers.add(activeCall.root);
	    			infos.add(activeCall.parentPath);
	    			// The message is read from criteria.toString right after applyable succeeded,
	    			// so state such as the bitmap size belongs to this object.
	    			activeCall.parentPath.setMessage(criteria.toString());
	    			calls.remove(activeCall);
	    			continue;
	    		}
	    		if (!mVisitedMembers.contains(activeCall.root)&& activeCall.root != null && activeCall.root.getClass() != this.getClass())
	            {
	                mVisitedMembers.add(activeCall.root);
	                //check for stack depth
	                if (activeCall.parentPath.mStack.size() > mStackCallDepth){
	                	calls.remove(activeCall);
	                	continue;
	                }
	                
	                if (activeCall.root instanceof Object[]){
	                    Object[] objs = (Object[])activeCall.root;
	                    for (int i = 0; i < objs.length; i++){
	                        Object o = objs[i];
	                        if (isPrimitiv(o)==false){
	                            LeakInstanceStack p = activeCall.parentPath.clone();
	                            ObjectInstanceElement c = new ObjectInstanceElement("(" + i + ")", o);
	                            p.add(c);
	                            calls.add(new StackCall(o,p));
	                        }
	                    }
	                    calls.remove(activeCall);
	                }
	                else { //non array
	                    List<Field> fields = getFieldsFromClassHierarchie(activeCall.root.getClass()); 
	         
	                    for (int i = 0; i < fields.size(); i++){
	                        try {
	                            Field f = fields.get(i);
	                            String name = f.getName();
	                            Object value = f.get(activeCall.root);
	                            if (isPrimitiv(value)){
	                                //skip
	                            }
	                            else {
	                            	// ignore is consulted only for fields; array elements are
	                            	// pushed without it.
	                            	if (!criteria.ignore(activeCall, name, value)){

	                                    LeakInstanceStack p = activeCall.parentPath.clone();
	                                    ObjectInstanceElement c = new ObjectInstanceElement(name, value);
	                                    p.add(c);
	                                    calls.add(new StackCall(value,p));
	                                
	                            	}
	                            }
	             
	                        } 
	                        catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                    }
	                    calls.remove(activeCall);
	                } //-- end non-array
	                
	            }
	            else {
	            	calls.remove(activeCall);
	            }


    		
			
		} while (calls.size() > 0);
	    	
	    }

    }

    /**
     * ignore returns true to prune a field edge; applyable returns true to report the examined
     * object and stop descending below it.
     */
    public  interface Criteria{
    	public boolean ignore(StackCall activeCall, String fieldName, Object fieldValue);
    	public boolean applyable(StackCall activeCall);
    }
}
