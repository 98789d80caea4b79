package std.vfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Function;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.vfs.abstractions.dao.Field;
import std.vfs.cts.Capabilities;

/**
 * A datasource provides id aware data from someplace. For example from a remote pool, file system or in-memory representation. It uses
 * abstracted entities (like name, id, size, lastmod modification) which are technology independent.
 * The lowest technology covered may be primitives or even OS functions. Of course there are other data sources
 * which may use more higher level objects of specific technologies.
 * <p>
 * A datasource does not help to solve the confused deputy problem, but creates kind of a VPN between client and
 * hosting domain: Everything remaining private stays private (and not easily written to the rc entry of some random
 * knowledge db) and only the trusted information is projected to the hosting domain.
 */
public interface DataSource {

	/**
	 * A typesafe Builder which prevents invalid or cyclic definitions maybe of future. But that depends on
	 * the implementation. The application should not care about such implementation specific errors, it should
	 * be able to freely scan through the remote data source of the user.
	 */
	class ProjectionBuilder {
		/**
		 * An empty selection list stands for "all abstractions"; the same shared instance is
		 * returned on every call.
		 */
		private static final Projection ALL = new Projection(Collections.EMPTY_LIST);

		private ProjectionBuilder() {
		}

		public static ProjectionBuilder.SelectionClause declare() {
			return new ProjectionBuilder.SelectionClause();
		}

		public static Projection all() {
			return ALL;
		}


		/**
		 * finish exists only on EndClause, so at least one select must come before a Projection
		 * can be built.
		 */
		public static class SelectionClause {
			private final List<Class<?>> mProjections = new ArrayList<>();

			private SelectionClause() {
			}

			/**
			 * Selects a property, which must be registered in the core model of the underlying implementation.
			 * @param anyAbstraction
			 */
			public EndClause select(Class<?> anyAbstraction) {
				mProjections.add(anyAbstraction);
				return new ProjectionBuilder.EndClause(this);
			}
		}

		/**
		 * Is here to make the client experience a tree-walking, which has an entry termination.
		 */
		public static class EndClause {
			private final SelectionClause mParent;

			private EndClause(SelectionClause parent) {
				mParent = parent;
			}

			/**
			 * Appends to the parent's list, so selections keep their call order and duplicates are
			 * kept.
			 */
			public EndClause select(Class<?> anyAbstraction) {
				mParent.mProjections.add(anyAbstraction);
				return this;
			}

			public Projection finish() {
				// Copies before wrapping, so further select calls on the same builder never change
				// an already finished Projection.
				return new Projection(Collections.unmodifiableList(new ArrayList<>(mParent.mProjections)));
			}
		}
	}

	class Projection {
		private List<Class<?>> mProjections;

		private Projection(List<Class<?>> projections) {
			mProjections = projections;
		}

		public List<Class<?>> getProjections() {
			return mProjections;
		}

		@Override
		public String toString() {
			return "Projection{" +
					"mProjections=" + mProjections +
					'}';
		}
	}

	class SortingBuilder {
		public static SortingBuilder declare(){
			return new SortingBuilder();
		}

		public Direction sortBy(Class<? extends Field<?>> field){
			// TODO implement me
			throw new InternalError();
		}


		public static class SortByClause {
			public Direction sortBy(Class<? extends Field<?>> field){
				// TODO implement me
				throw new InternalError();
			}
		}

		public static class BoolConnector {
			public SortByClause and(){
				// TODO implement me
				throw new InternalError();
			}

			public Sorting finish() {
				// TODO implement me
				throw new InternalError();
			}
		}

		public class Direction {
			public BoolConnector ascending() {
				// TODO implement me
				throw new InternalError();
			}

			public BoolConnector descending() {
				// TODO implement me
				throw new InternalError();
			}
		}


		/**
		 * A single shared instance stands for "no client-side sorting".
		 */
		private static final Sorting NONE = new Sorting();

		/**
		 * Just the sorting on remote side.
		 */
		public static Sorting none(){
			return NONE;
		}
	}

	enum SortingDirection{
		Ascending,
		Descending
	}

	class Sorting {
		private Sorting() {
		}
	}


	/**
	 * A typesafe Builder which prevents invalid or cyclic definitions of future filter applications, although
	 * the filter semantic  execution depends on the underlying implementation.
	 * TODO impress boolean logic evaluations to the client, use a visitor-like pattern here
	 *
	 */
	class FilterBuilder {

		/**
		 * An empty directive list means the filter matches everything.
		 */
		private static final Filter NONE = new Filter(Collections.emptyList());

		private FilterBuilder() {
		}

		/**
		 * Directives are appended in call order; a where/is pair becomes a directive only once a
		 * connector or finish is chosen.
		 */
		private List<FilterDirective<?>> mDirectives = new ArrayList<>();

		public static FilterBuilder.WhereClause declare() {
			FilterBuilder fb = new FilterBuilder();
			FilterBuilder.WhereClause clause = new FilterBuilder.WhereClause(fb);
			return clause;
		}

		/**
		 * Filter which matches everything
		 */
		public static Filter none() {
			return NONE;
		}

		public static class WhereClause {
			/**
			 * Set by where and read later, when the connector appends the directive.
			 */
			private Class<? extends Field<?>> mField;
			private final FilterBuilder mParent;

			private WhereClause(FilterBuilder parent) {
				mParent = parent;
			}

			/**
			 * T binds the value type of the following comparison to the field's value type, so a
			 * Field<Long> can only be compared with a Long.
			 */
			public <T> IsClause<T> where(Class<? extends Field<T>> field) {
				mField = field;
				return new IsClause<T>(this);
			}
		}

		public static class IsClause<T> {
			private FilterComparator mComparator;
			private T mValue;
			private final WhereClause mParent;

			private IsClause(WhereClause parent) {
				mParent = parent;
			}

			public BoolConnector is(T value) {
				mValue = value;
				mComparator = FilterComparator.Is;
				return new BoolConnector(this);
			}

			public BoolConnector isNot(T value) {
				mValue = value;
				mComparator = FilterComparator.IsNot;
				return new BoolConnector(this);
			}

			public BoolConnector isLargerThan(T value) {
				mValue = value;
				mComparator = FilterComparator.IsLargerThan;
				return new BoolConnector(this);
			}

			public BoolConnector isSmallerThan(T value) {
				mValue = value;
				mComparator = FilterComparator.IsSmallerThan;
				return new BoolConnector(this);
			}

		}

		public static class BoolConnector {
			private FilterConnector mConnector;
			private final FilterBuilder.IsClause<?> mParent;

			private BoolConnector(FilterBuilder.IsClause<?> parent) {
				mParent = parent;
			}

			public FilterBuilder.WhereClause and() {
				mConnector = FilterConnector.And;
				// The connector is stored on the directive it follows. For example
				// where(a).is(1).and().where(b).is(2).finish() yields [(Is, a, 1, And), (Is, b, 2,
				// Finish)].
				mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
				// A new WhereClause shares the same FilterBuilder, so every directive in the chain
				// goes to one list.
				return new FilterBuilder.WhereClause(mParent.mParent.mParent);
			}

			public FilterBuilder.WhereClause or() {
				mConnector = FilterConnector.Or;
				mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
				return new FilterBuilder.WhereClause(mParent.mParent.mParent);
			}

			public FilterBuilder.WhereClause andNot() {
				mConnector = FilterConnector.AndNot;
				mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
				return new FilterBuilder.WhereClause(mParent.mParent.mParent);
			}

			public Filter finish() {
				mConnector = FilterConnector.Finish;
				mParent.mParent.mParent.mDirectives.add(new FilterDirective(mParent.mComparator, mParent.mParent.mField, mParent.mValue, mConnector));
				// Copied and wrapped, so the last directive of a finished Filter always carries
				// Finish and the Filter cannot be changed afterwards.
				return new Filter(Collections.unmodifiableList(new ArrayList<>(mParent.mParent.mParent.mDirectives)));
			}
		}
	}

	/**
	 * Finish marks the last directive of a filter; every other value links a directive to the next
	 * one.
	 */
	enum FilterConnector {
		And,
		Or,
		AndNot,
		Finish
	}

	enum FilterComparator {
		Is,
		IsNot,
		IsLargerThan,
		IsSmallerThan

	}

	/**
	 * One comparison of a field with a value, plus the connector to the next directive.
	 */
	class FilterDirective<T> {
		private final FilterComparator mComparator;
		private final Class<? extends Field<?>> mType;
		private final T mValue;
		private final FilterConnector mConnector;

		private FilterDirective(FilterComparator mComparator, Class<? extends Field<?>> mType, T mValue, FilterConnector connector) {
			this.mComparator = mComparator;
			this.mType = mType;
			this.mValue = mValue;
			mConnector = connector;
		}

		public FilterConnector getConnector() {
			return mConnector;
		}

		public FilterComparator getComparator() {
			return mComparator;
		}

		public Class<? extends Field<?>> getType() {
			return mType;
		}

		public T getValue() {
			return mValue;
		}

		@Override
		public String toString() {
			return "FilterDirective{" +
					"mComparator=" + mComparator +
					", mType=" + mType +
					", mValue=" + mValue +
					", mConnector=" + mConnector +
					'}';
		}
	}

	class Filter {
		private final List<FilterDirective<?>> mDirectives;


		private Filter(List<FilterDirective<?>> mDirectives) {
			this.mDirectives = mDirectives;
		}

		public List<FilterDirective<?>> getDirectives() {
			return mDirectives;
		}

		@Override
		public String toString() {
			return "Filter{" +
					"mDirectives=" + mDirectives +
					'}';
		}
	}


	/**
	 * Always returns the same id and should be generated randomly or derived from the client id.
	 */
	String getId();

	/**
	 * Describes what this data source supports.
	 */
	Capabilities getCapabilities();


	<T> Result<T, DSErr> withEntries(Projection projections, Filter filter, Sorting sorting, Function<Result<T, DSErr>, Iterator<DTO>> fn);

	/**
	 * Returns the requested abstractions (or less as possible if not applicable).
	 */
	Result<DTO, DSErr> getAbstractions(Projection projection);

}
