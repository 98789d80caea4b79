package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Debug;

import de.brilaro.android.core.api.API;
import de.brilaro.core.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * {@link DMABitmap} implementation which gives direct access to the pixel memory of an
 * {@link android.graphics.Bitmap} through its native SkBitmap. <br/>
 * 
 * While locked, the buffer returned by getPixels() maps into the native pixel data. If the native
 * library is not available, the pixels are copied into a direct buffer on lock and written back
 * on the last unlock.
 */
public class SkiaBitmap implements DMABitmap {
   
   public static final boolean LIB_AVAIL;
   private static final boolean DEBUG = false;
   private Bitmap mBitmap;
   private ByteBuffer mPixelData;
   private int mSkBitmap;
   private int mSize;
   private final AtomicInteger mLockCount = new AtomicInteger();
   private final ReentrantLock mBitmapLock = new ReentrantLock();
   
   static {
      boolean axLibLoaded = false;
      try {
         System.loadLibrary("Graphics");
         
         // native access is only used from SDK 8 on
         boolean assumeFrom21Avail = (API.SDK_CURRENT >= 8);
         
         Log.w(SkiaBitmap.class, "SKIA is ready");
         axLibLoaded = assumeFrom21Avail;
      } catch (Throwable t) {
         t.printStackTrace();
         Log.e(SkiaBitmap.class, t);
           
         System.err.println("WARNING: SkiaBitmap is in emulation mode, no native library available");
      }
      LIB_AVAIL = axLibLoaded;
   }
   
   
   public SkiaBitmap(){
      mSize = 0;
   }

   public SkiaBitmap(Bitmap bitmap){
      setBitmap(bitmap);
   }
   
   /**
    * Covers SDK levels 11 to 13 inclusive; all other levels return false.
    */
   private static boolean needsUnsecureNotifyPixelChanged(){
      // on SDK 11 to 13 the bitmap has to be told explicitly that its pixels were modified
      if (API.SDK_CURRENT >= 11 && API.SDK_CURRENT <= 13){
         return true;
      }
      return false;   
   }
	

   /**
    * Replaces the wrapped bitmap.
    * @param bitmap
    * @throws IllegalArgumentException if bitmap is recycled or null
    * @throws RuntimeException if pixel locks are still held
    */
   @Override
   public void setBitmap(Bitmap bitmap){
      if ( bitmap == null ){
         throw new IllegalArgumentException("bitmap is null");
      }
      if ( bitmap.isRecycled() ){
         throw new IllegalArgumentException("bitmap is recycled");
      }
      if ( ! bitmap.isMutable() ){
         Log.w(getClass(), "bitmap is not mutable");
      }
      mBitmapLock.lock();
      try{
         // Swapping the bitmap while locked would leave mPixelData pointing at the old bitmap's
         // memory, so this is refused.
         if ( mLockCount.get() > 0 ){
            Log.w(getClass(), "!!!!!! reseting a bitmap on SKBitmap but still having locks assigned. The behavior may be undefined");
            throw new RuntimeException("!!!!!! reseting a bitmap on SKBitmap but still having locks assigned. The behavior may be undefined");
         }
         mBitmap = bitmap;
         // mSize is the byte length used for the buffer mapping or allocation on the next lock.
         mSize = DMABitmapFactory.getSize(bitmap);
      }finally{
         mBitmapLock.unlock();
      }

   }

   @Override
   public void notifyPixelsChanged(){
      //see needsUnsecureNotifyPixelChanged()
      if (needsUnsecureNotifyPixelChanged() && mBitmap.isMutable()){
         // redraw the first pixel with its own color so the bitmap registers a modification
         Canvas canvas = new Canvas(mBitmap);
         // Redrawing the pixel with its own color leaves the image unchanged but marks it
         // modified; this needs pixel (0,0) to exist, so a bitmap of zero width or height fails
         // here.
         int pixel = mBitmap.getPixel(0, 0);
         Paint p = new Paint();
         p.setColor(pixel);
         canvas.drawPoint(0, 0, p);
      }
   }
	
   @Override
   public ByteBuffer getPixels(){
      if ( mLockCount.get() == 0){
         throw new IllegalStateException("you must call lockPixels before access the data" );
      }
      return mPixelData;			
   }
   
   @Override
   public void lockPixels(){
      try{
         if ( LIB_AVAIL ){
            long pointer = lockPixelsAPI8(mBitmap);
            // Only the first lock of a nesting level maps the buffer; later locks reuse
            // mPixelData, while lockPixelsAPI8 still runs once per lock so each must be paired
            // with unlockPixelsAPI8.
            if ( mLockCount.incrementAndGet() == 1 ){
               // The native address is narrowed to int here, so the mapping assumes the pixel
               // memory lies in the 32-bit range.
               mPixelData = JNINative.getByteBuffer((int)pointer, mSize);
            }
         } else{
            // Without the native library the first lock allocates a direct buffer and copies the
            // pixels into it; nested locks share that buffer, so an outer caller's writes stay in it.
            if ( mLockCount.get() == 0 ){
               mPixelData = ByteBuffer.allocateDirect(mSize);
               mBitmap.copyPixelsToBuffer(mPixelData);
               // copyPixelsToBuffer advances the position; clear rewinds it so readers start at the
               // first pixel.
               mPixelData.clear();
            }
            // The count is only raised after the copy succeeded, so a failed copy leaves the count
            // unchanged.
            mLockCount.incrementAndGet();
         }
				
			
      }catch(Exception e){
         Log.w(getClass(), "lock failed on " + mBitmap + "(" + mBitmap.getWidth() + "x" + mBitmap.getHeight() + "@" + mBitmap.getConfig());					
         Log.w(getClass(), "UtilsNative-Heap: " + Debug.getNativeHeapAllocatedSize() / 1024f / 1024f + "/" + Debug.getNativeHeapSize() / 1024f / 1024f + " having free " + Debug.getNativeHeapFreeSize() / 1024f / 1024f);
         Log.w(getClass(), "recycled=" + mBitmap.isRecycled());
         Log.w(getClass(), "lib_avail=" + LIB_AVAIL);
         Log.w(getClass(), "lock-count=" + mLockCount);
         // Any lock failure is rethrown unchecked after the state is logged; the count is not
         // raised when lockPixelsAPI8 or the copy throws.
         throw new RuntimeException(e);
      }
   }	
   
   @Override
   public void unlockPixels(){
      if ( mLockCount.get() == 0){
         throw new IllegalStateException("you are unlocking to much");
      }
      // The count is lowered before the native unlock, so each unlock balances exactly one
      // lockPixelsAPI8 call.
      int cnt = mLockCount.decrementAndGet();

      if ( LIB_AVAIL ){
         unlockPixelsAPI8(mBitmap);
      }else{
         // Only the last unlock writes the pixels back and drops the buffer, so getPixels is
         // invalid afterwards.
         if ( cnt == 0 ){
            // Rewinds the buffer so copyPixelsFromBuffer reads from the start rather than from
            // where a reader stopped.
            mPixelData.clear();
            mBitmap.copyPixelsFromBuffer(mPixelData);
            mPixelData = null;
         }
      }
      //see needsUnsecureNotifyPixelChanged()
      notifyPixelsChanged();
   }
	
	
   /**
    * Whatever config is passed, the result is always ARGB_8888.
    */
   public static Bitmap allocate(int width, int height, Bitmap.Config config){
      //all bitmaps are allocated as 32 bit bitmaps, the given config is ignored
      return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
   }		

   
   
   /**
    * Check if the given bitmap has transparent pixels. With the native library this locks the pixels for the
    * duration of the check; without it the pixels are read through the bitmap.
    * @return true if at least one pixel is transparent
    */
   @Override
   public boolean containsTransparentPixel(){
      if ( !LIB_AVAIL ){
         // A pixel counts as transparent when its alpha is below 255.
         int[] colors = new int[mBitmap.getWidth()*mBitmap.getHeight()];
         mBitmap.getPixels(colors, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
         for (int color : colors){
            if ( Color.alpha(color) != 0xFF ) return true;
         }
         return false;
      }
		
      lockPixels();
      try{
         // The pixel count is width times height, so this presumes 4 bytes per pixel in the 8888
         // layout.
         if ( containsTransparentPixel8888(JNINative.getByteBufferDataPointer(getPixels()), mBitmap.getWidth()*mBitmap.getHeight()) == 1){
            return true;
         }
      }finally{
         unlockPixels();
      }
		
      return false;
   }
   
   @Override
   public void getRow( int[] outColors, int row ){
      if ( mLockCount.get() == 0 ){
         throw new IllegalStateException("please call lock before");
      }
      // The data pointer is taken from the locked buffer, so row access is only meaningful between
      // lockPixels and unlockPixels.
      int pointer = JNINative.getByteBufferDataPointer(getPixels());
      if ( LIB_AVAIL  ){
         getScanline8888Array(pointer, outColors, mBitmap.getWidth() , row );
      }else{
         throw new RuntimeException("not implemented yet, better use DMABitmap there is an implementation");
      }
   }
   
   @Override
   public void putRow( int[] inColors, int row ){
      if ( mLockCount.get() == 0 ){
         throw new IllegalStateException("please call lock before");
      }
      int pointer = JNINative.getByteBufferDataPointer(getPixels());
      if ( LIB_AVAIL){
         putScanline8888Array(pointer, inColors, mBitmap.getWidth() , row );
      }else{
         throw new RuntimeException("not implemented yet, better use DMABitmap there is an implementation");
      }
   }
	
	
	
   //NATIVE FUNCTIONS

   private static native long lockPixelsAPI8(Bitmap bitmap);

   /**
    * Reads one row of pixels.
    * @param dataPointer
    * @param outPixels
    * @param inWidth width of the bitmap in pixels
    * @param inRow row to read
    */
   private static native void getScanline8888Array(int dataPointer, int[] outPixels, int inWidth, int inRow );

   /**
    * Writes one row of pixels.
    * @param dataPointer
    * @param inPixels
    * @param inWidth width of the bitmap in pixels
    * @param inRow row to write
    */
   private static native void putScanline8888Array(int dataPointer, int[] inPixels, int inWidth, int inRow );

   private static native void unlockPixelsAPI8(Bitmap bitmap);

   /**
    * returns 1, if the given pixel pointer contains at least one tranaparent pixel. 
    * @param dataPointer
    * @param pixelCount
    * @return
    */
   private static native int containsTransparentPixel8888(int dataPointer, int pixelCount );
	

   //THE FOLLOWING FUNCTIONS ARE DEPRECATED

   @Deprecated
   public void write(WritableByteChannel wbc) throws IOException{
      try{
         lockPixels();
         ByteBuffer pixels = getPixels();
			
         // The header is three ints of 4 bytes each: width, height and type, in the buffer's
         // default big-endian order.
         ByteBuffer intBuff = ByteBuffer.allocate(4*3);
         IntBuffer ints = intBuff.asIntBuffer();
         ints.put(mBitmap.getWidth());
         ints.put(mBitmap.getHeight());
         ints.put(getType(mBitmap.getConfig()));
         intBuff.rewind();
         wbc.write(intBuff);
         wbc.write(pixels);				
      }finally{
         unlockPixels();
      }
   }

   @Deprecated
   public void read(ReadableByteChannel rbc) throws IOException{
      if ( mBitmap.isRecycled() )throw new RuntimeException("bitmap is recycled");
      if ( ! mBitmap.isMutable() )throw new RuntimeException("bitmap is unmutable");
      try{
         lockPixels();
         ByteBuffer pixels = getPixels();
			
         ByteBuffer buff = ByteBuffer.allocate(4*3);
         // A single read may return fewer than 12 bytes, so it reads until the header is full or
         // the channel ends.
         while (buff.hasRemaining() && rbc.read(buff) >= 0){
         }
         buff.rewind();
         IntBuffer ints = buff.asIntBuffer();
         int width = ints.get();
         int height = ints.get();
         int type = ints.get();
			
         if (width != mBitmap.getWidth()){
            throw new RuntimeException("width is not same");
         }
         if (height != mBitmap.getHeight()){
            throw new RuntimeException("height is not same");
         }
         if (type != getType(mBitmap.getConfig()) ){
            throw new RuntimeException("depth is not same");
         }
			
         // Reads straight into the locked pixel memory until it is full or the channel ends.
         while (pixels.hasRemaining() && rbc.read(pixels) >= 0){
         }
      }finally{
         unlockPixels();
      }
		
   }

   private void dummyRead(ByteBuffer buff) {
      int i =0;
      while(buff.hasRemaining()){
         byte qq = (byte) 0xAA;
         buff.put(qq);
         i++;
         System.out.println("written "+i);
      }
				
			
   }

   @Deprecated
   public static SkiaBitmap create(ReadableByteChannel rbc) throws IOException{
      ByteBuffer intBuff = ByteBuffer.allocate(4*3);
      while (intBuff.hasRemaining() && rbc.read(intBuff) >= 0){
      }
      intBuff.rewind();
		
      IntBuffer ints = intBuff.asIntBuffer();
      int width = ints.get();
      int height = ints.get();
      int type = ints.get();
		
      // The bitmap is sized from the stream header; an unknown type code throws before any
      // allocation.
      Bitmap newBitmap = Bitmap.createBitmap(width, height, getConfig(type));
      SkiaBitmap ssb = new SkiaBitmap(newBitmap);
		
      try{
         ssb.lockPixels();
         ByteBuffer pixels = ssb.getPixels();
         while (pixels.hasRemaining() && rbc.read(pixels) >= 0){
         }
      }finally{
         ssb.unlockPixels();
      }		
		
      return ssb;
   }

   @Override
   public String toString() {
      return "SkiaBitmap [skBitmap=" + mSkBitmap + ", size=" + mSize + ", nativeSKIA="+LIB_AVAIL+", bitmap=@" + mBitmap + "]";
   }	
	
   @Deprecated
   public static Bitmap.Config getConfig( int type ){
      switch ( type ){
      // Type codes match bytes per pixel: 4 for ARGB_8888 and 2 for RGB_565.
      case 4: 
         return Bitmap.Config.ARGB_8888;
      case 2: 
         return Bitmap.Config.RGB_565;
      default:
         throw new RuntimeException("unsupported type");
      }
   }

   @Override
   public Bitmap getBitmap(){
      return mBitmap;
   }
	
   @Deprecated
   public static int getType( Bitmap.Config config ){
      switch ( config ){
      case ARGB_8888: 
         return 4;
      case RGB_565: 
         return 2;
      default: 
         throw new RuntimeException("unsupported format"); 
      }
   }
	
   @Deprecated
   public static int getBytesPerPixel( Bitmap.Config config ){
      switch ( config ){
      case ARGB_8888: 
         return 4;
      case RGB_565: 
         return 2;
      // ARGB_4444 has a size here but no type code in getType, so it can be sized but not
      // serialized.
      case ARGB_4444:
         return 2;
      default: 
         throw new RuntimeException("unsportted format"); 
      }
   }
}
