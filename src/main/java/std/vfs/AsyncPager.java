package std.vfs;

import java.util.List;

import std.concurrent.Task;
import std.vfs.abstractions.dao.Field;

/** An asynchronous pager is an infinite scroll pager over an abstract view
 * over entitites whose pages may be loaded asynchronously by the underlying technologies. */
public class AsyncPager {
	/**
	 * One entry on a page; getField reads a value from the requested projection, while get creates
	 * a value asynchronously.
	 */
	public static class PageEntry {
		public <T extends Field<?>> T getField(Class<T> type) {
			return null;
		}

		/** Is like getField but instead of referencing a cacheable value from a requested projection, create
		 * a new value (caching included) by providing a loader somewhere deep down in the VFS.
		 *
		 * @param type Must be registered in the core-model, which storage/transport must understand.
		 */
		public <T> Task<T> get(Class<T> type) {
			return null;
		}
	}

	/**
	 * An immutable page number paired with the entries loaded for it.
	 */
	public static class Page {
		private final long mPage;
		private final List<PageEntry> mEntries;

		private Page(long page, List<PageEntry> entries) {
			mPage = page;
			mEntries = entries;
		}

		public long getPage() {
			return mPage;
		}

		public List<PageEntry> getEntries() {
			return mEntries;
		}
	}

	/**
	 * Builds a pager over the given data source, showing pageSize entries per page, restricted to
	 * the projection and filter, in the given initial sorting.
	 */
	public static Task<AsyncPager> withEntries(DataSource vfs, int pageSize, DataSource.Projection listProjection, DataSource.Filter listFilter, DataSource.Sorting initialSorting) {
		return null;
	}

	/**
	 * Pages are addressed by a long index and delivered through a Task, so a page may arrive
	 * later.
	 */
	public Task<Page> getPage(long n) {
		return null;
	}

	/**
	 * Boxed Long, so a count that is not known yet can be represented.
	 */
	public Long getPageCount() {
		return null;
	}

	public Long getEntryCount() {
		return null;
	}

	/**
	 * User must always release a pager after usage and assert there is no use-after-free
	 */
	public void destroy() {
	}
}
