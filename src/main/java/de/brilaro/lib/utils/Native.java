/*
 * Picks an implementation of a small interface for mapping file regions and for allocating and
 * releasing direct buffers. getRuntime loads a named class by reflection on its first call and
 * caches it; if anything fails it logs the error and uses NativeVMImpl. NativeVMImpl uses plain
 * NIO and, for release, calls methods found by reflection on the buffer's runtime class.
 * getVMRuntime always returns a separately cached NativeVMImpl, whatever getRuntime chose.
 */
package de.brilaro.lib.utils;

import de.brilaro.lib.collections.IdentityHashSet;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class Native {
	private static final boolean DEBUG = false;
	
	public static interface NativeRuntime {

		public abstract MappedByteBuffer map(
				FileChannel channel, FileChannel.MapMode mode, long position, long size) throws IOException;
		
		public abstract void munmap(MappedByteBuffer buffer);
		
		public abstract ByteBuffer malloc(long size);
		
		public abstract void free(ByteBuffer buffer);
	}
	
	public static class NativeVMImpl implements NativeRuntime {
		
		private IdentityHashSet<MappedByteBuffer>  mappedBuffers = null;

		@Override
		public MappedByteBuffer map(FileChannel channel,
				FileChannel.MapMode mapMode, long pos, long size) throws IOException {
			// Plain FileChannel.map. The buffer is returned without being recorded anywhere.
			MappedByteBuffer buffer = channel.map(mapMode, pos, size);
			return buffer;
		}
		
		@Override
		public void munmap(MappedByteBuffer buffer) {
			try {
				// force is invoked before free so that writes to a read-write mapping reach the
				// file first. getMethod finds only public methods, and any failure is printed,
				// logged and swallowed.
				Method m = buffer.getClass().getMethod("force");
				m.setAccessible(true);
				m.invoke(buffer);
				m = buffer.getClass().getMethod("free");
				m.setAccessible(true);
				m.invoke(buffer);
			} catch (Throwable t) {
				t.printStackTrace();
				Log.e(getClass(),t);
			}		
		}

		//use the NIO implementation

		@Override
		public ByteBuffer malloc(long size) {
			// allocateDirect returns zeroed memory outside the Java heap, which the garbage
			// collector releases when the buffer is unreachable.
			return ByteBuffer.allocateDirect((int)size);
		}

		@Override
		public void free(ByteBuffer buffer) {
			// This warning is logged on every call, before release is attempted.
			Log.w(Native.class,"Sorry, should free a native buffer, however I'll try my best.");
			try {
				Method m = buffer.getClass().getMethod("free");
				m.setAccessible(true);
				m.invoke(buffer);
			} catch (Throwable t) {
				t.printStackTrace();
				Log.e(getClass(),t);
			}
			
		}
		
		@Override
		public String toString() {
			String s = this.getClass().getName()+"\n";
			return s;
		}
	}
	
	private static NativeVMImpl sFallbackInstance;
	
	public static NativeRuntime getVMRuntime() {
		if (sFallbackInstance == null)
			sFallbackInstance = new NativeVMImpl();
		return sFallbackInstance;
	}
	
	private static NativeRuntime sInstance;
	public static NativeRuntime getRuntime() {
		if (sInstance == null) {
			try {
				Class<?> clazz = Class.forName("de.brilaro.lib.nativ.NativeRuntimeImpl");
				// newInstance needs a public no-argument constructor. The result is cached, so the
				// lookup runs at most once after it succeeds.
				sInstance = (NativeRuntime) clazz.newInstance();
				Log.w(Native.class,"NATIVE RUNTIME is available");
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e(Native.class,e);
				Log.w(Native.class,"WARNING: NATIVE RUNTIME UNAVAILABLE, compatibility mode enabled" );
				sInstance = new NativeVMImpl();
			}
		}
		return sInstance;
	}
}
