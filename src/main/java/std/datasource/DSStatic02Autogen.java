/*
 * Typed read helpers over the inherited query entry point. Each public lookup builds a DSQuery
 * from a projection of the requested Field classes, a filter and a sorting, then runs it through
 * query and turns every returned DTO into a TypedList whose slots follow the order of the class
 * arguments. Single-row lookups match on DTId or DTPath and read one row with Iterator::next.
 * Child listings match on DTParentPath, apply an offset and hand the caller's function an Iterable
 * built from the rows. Every row converter checks the requested abstractions in argument order and
 * returns the first DSErr, so a row yields either all values or one error, while the two
 * getAbstractions methods run a callback on one abstraction fetched inside a transaction.
 */
package std.datasource;

import java.util.ArrayList;

import std.Function;
import std.Functions;
import std.Result;
import std.TypedList;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Declares only static methods and no fields, so no state is shared between calls here. Every
 * element and children lookup goes through the static query method reached through this class
 * name, and every failure travels back as a DSErr inside a Result rather than as an exception
 * thrown from this class.
 */
class DSStatic02Autogen extends DSStatic01Query {
    /**
     * Runs fn inside a transaction opened at the given isolation level. DS.executeTransaction
     * supplies the transaction, matchAbstraction fetches the c1 abstraction from it, and the
     * Result built there is what the transaction lambda returns. If fetching the abstraction
     * fails, that DSErr is returned and fn is never invoked.
     */
    public static <R, T0> Result<R, DSErr> getAbstractions(DataSource ds, DataSource.IsolationLevel level, Class<T0> c1, Functions.Function1<Result<R, DSErr>, T0> fn) {
        return DS.executeTransaction(ds, level, tx -> matchAbstraction(c1, fn, tx));
    }

    /**
     * Same flow as the level-taking overload, but the isolation level is fixed to
     * DataSource.IsolationLevel.Default and the transaction body goes through
     * matchAbstractionDefault, whose matching and error handling are the same as matchAbstraction.
     */
    public static <R, T0> Result<R, DSErr> getAbstractions(DataSource ds, Class<T0> c1, Functions.Function1<Result<R, DSErr>, T0> fn) {
        return DS.executeTransaction(ds, DataSource.IsolationLevel.Default, tx -> matchAbstractionDefault(c1, fn, tx));
    }

    /**
     * Reads one row by id and returns its c1 value in a one-slot list. The query selects only c1,
     * filters on DTId equal to id and asks for no sorting; Iterator::next is the row handler, so
     * only the first row produced by query is read. A failed query or read passes its DSErr
     * through Result::err unchanged, and a successful one is converted by idElementRow1.
     */
    public static <T0 extends Field> Result<TypedList.TList1<T0>, DSErr> getIdElement(DataSource ds, Id id, Class<T0> c1) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).finish(), DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> idElementRow1(c1, dto),
                        Result::err
                );
    }

    /**
     * Converts a single DTO into a one-slot TypedList. If the row cannot supply the c1
     * abstraction, its DSErr becomes the result and no list is built.
     */
    static <T0 extends Field> Result<TypedList.TList1<T0>, DSErr> idElementRow1(Class<T0> c1, DTO dto) {
        // getAbstraction is called once to test for an error and again below to read the value, so
        // the success path makes two calls for the same class.
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        // Reached only when the check above found no error for c1.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get()
                )
        );
    }

    /**
     * Two-field id lookup. The projection selects c1 then c2, and that order is also the slot
     * order of the returned TList2: c1's value in the first slot, c2's in the second. Errors from
     * the query or from reading the row are returned as they are; otherwise idElementRow2 converts
     * the row.
     */
    public static <T0 extends Field, T1 extends Field> Result<TypedList.TList2<T0, T1>, DSErr> getIdElement(DataSource ds, Id id, Class<T0> c1, Class<T1> c2) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).finish(), DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> idElementRow2(c1, c2, dto),
                        Result::err
                );
    }

    /**
     * Checks c1 before c2, so if the row lacks both, the error returned is c1's. The list is
     * created only after both checks pass, so a failure never yields a partly filled list.
     */
    static <T0 extends Field, T1 extends Field> Result<TypedList.TList2<T0, T1>, DSErr> idElementRow2(Class<T0> c1, Class<T1> c2, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        // Reached only when c1 resolved; an error for c2 still discards c1's value because nothing
        // has been built yet.
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get()
                )
        );
    }

    /**
     * Three-field id lookup selecting c1, c2 and c3 in that order with a DTId filter and no
     * sorting. The first row read by Iterator::next is handed to idElementRow3, and any DSErr from
     * the query passes straight through.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field> Result<TypedList.TList3<T0, T1, T2>, DSErr> getIdElement(DataSource ds, Id id, Class<T0> c1, Class<T1> c2, Class<T2> c3) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).finish(), DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> idElementRow3(c1, c2, c3, dto),
                        Result::err
                );
    }

    /**
     * Three ordered checks, then one list. Example: if c2 fails and c3 also fails, the loop of
     * checks stops at c2, so c2's error is returned and c3 is never examined.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field> Result<TypedList.TList3<T0, T1, T2>, DSErr> idElementRow3(Class<T0> c1, Class<T1> c2, Class<T2> c3, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        // All three abstractions resolved, so each is fetched again and placed in argument order.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get()
                )
        );
    }

    /**
     * Four-field id lookup, the widest getIdElement form in this class; the projection selects c1
     * to c4 in that order, which is also the slot order of the returned TList4. The filter matches
     * DTId against id and no sorting is requested.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> getIdElement(DataSource ds, Id id, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).finish(), DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> idElementRow4(c1, c2, c3, c4, dto),
                        Result::err
                );
    }

    /**
     * Checks run from c1 to c4 before any value is placed in the list. A row missing c3, for
     * example, returns c3's error even if c4 is missing too, since the c4 check is never reached.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> idElementRow4(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        // Built only after all four checks, so the TList4 always holds four resolved values.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get()
                )
        );
    }

    /**
     * Same single-row lookup as getIdElement, but the filter matches DTPath against path, so the
     * row is addressed by its path. Only c1 is projected, no sorting is requested, and the first
     * row read by Iterator::next is converted by pathElementRow1; a query failure returns its
     * DSErr unchanged.
     */
    public static <T0 extends Field> Result<TypedList.TList1<T0>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow1(c1, dto),
                        Result::err
                );
    }

    /**
     * Turns the path row into a one-slot list, or into c1's DSErr when the row cannot supply that
     * abstraction.
     */
    static <T0 extends Field> Result<TypedList.TList1<T0>, DSErr> pathElementRow1(Class<T0> c1, DTO dto) {
        // getAbstraction is queried for the error first and then again for the value below.
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get()
                )
        );
    }

    /**
     * Two-field path lookup; c1 and c2 are projected in that order and appear in the same order in
     * the TList2. The DTPath filter is the only filter and no sorting is applied.
     */
    public static <T0 extends Field, T1 extends Field> Result<TypedList.TList2<T0, T1>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow2(c1, c2, dto),
                        Result::err
                );
    }

    /**
     * Checks c1 then c2 and returns the first error found; only when both resolve is the two-slot
     * list built, so an error never comes with partial data.
     */
    static <T0 extends Field, T1 extends Field> Result<TypedList.TList2<T0, T1>, DSErr> pathElementRow2(Class<T0> c1, Class<T1> c2, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        // Both abstractions resolved; values are read again and placed as c1, c2.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get()
                )
        );
    }

    /**
     * Three-field path lookup. The projection order c1, c2, c3 fixes the slot order of the TList3,
     * and pathElementRow3 reads the row handed over by Iterator::next.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field> Result<TypedList.TList3<T0, T1, T2>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow3(c1, c2, c3, dto),
                        Result::err
                );
    }

    /**
     * Three checks in argument order. Example: with c1 resolving and c2 failing, c2's error is
     * returned and c3 is not looked at.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field> Result<TypedList.TList3<T0, T1, T2>, DSErr> pathElementRow3(Class<T0> c1, Class<T1> c2, Class<T2> c3, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        // Reached only after c1, c2 and c3 all reported no error.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get()
                )
        );
    }

    /**
     * Four-field path lookup selecting c1 to c4 in order with a DTPath filter and no sorting;
     * failures from query return their DSErr unchanged through Result::err.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow4(c1, c2, c3, c4, dto),
                        Result::err
                );
    }

    /**
     * Each of the four abstractions is tested before any is read into the list, so the returned
     * TList4 holds either four values or nothing, with the first failing class's error.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> pathElementRow4(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        // All four checks passed; values are fetched again and stored in argument order.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get()
                )
        );
    }

    /**
     * Five-field path lookup. The five classes are selected in argument order, which is also the
     * slot order of the TList5, and the single row from Iterator::next is converted by
     * pathElementRow5.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field> Result<TypedList.TList5<T0, T1, T2, T3, T4>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow5(c1, c2, c3, c4, c5, dto),
                        Result::err
                );
    }

    /**
     * Five ordered checks. If c4 is the first abstraction the row cannot supply, c4's error is
     * returned and c5 is never tested.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field> Result<TypedList.TList5<T0, T1, T2, T3, T4>, DSErr> pathElementRow5(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        // Reached only when none of the five checks found an error.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get()
                )
        );
    }

    /**
     * Six-field path lookup; the projection lists c1 to c6 in that order and the DTPath filter
     * matches path. No sorting is requested, and only the first row produced by query is read.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field> Result<TypedList.TList6<T0, T1, T2, T3, T4, T5>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow6(c1, c2, c3, c4, c5, c6, dto),
                        Result::err
                );
    }

    /**
     * Checks the six abstractions from c1 to c6 and stops at the first error; the TList6 is built
     * only when every check passes.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field> Result<TypedList.TList6<T0, T1, T2, T3, T4, T5>, DSErr> pathElementRow6(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        // Values are read a second time here, after their error checks, and stored as c1 to c6.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get()
                )
        );
    }

    /**
     * Seven-field path lookup selecting c1 to c7 in order. A failed query returns its DSErr as is;
     * otherwise pathElementRow7 converts the single row.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field> Result<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow7(c1, c2, c3, c4, c5, c6, c7, dto),
                        Result::err
                );
    }

    /**
     * Seven checks in argument order, each returning its class's error on failure. Example: c1 to
     * c5 resolving and c6 failing returns c6's error, and c7 is not examined.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field> Result<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>, DSErr> pathElementRow7(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        // Built only after all seven abstractions resolved, so every slot holds a value.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get()
                )
        );
    }

    /**
     * Eight-field path lookup; the projection order c1 to c8 is also the slot order of the
     * returned TList8, and the filter is DTPath equal to path with no sorting.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field> Result<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).select(c8).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow8(c1, c2, c3, c4, c5, c6, c7, c8, dto),
                        Result::err
                );
    }

    /**
     * Returns the first DSErr among c1 to c8 in argument order, or an eight-slot list once every
     * abstraction resolves.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field> Result<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>, DSErr> pathElementRow8(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        if(dto.getAbstraction(c8).hasErr()) return Result.err(dto.getAbstraction(c8).getErr());
        // All eight checks passed; each value is fetched again and stored in order.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get(),
                        dto.getAbstraction(c8).get()
                )
        );
    }

    /**
     * Nine-field path lookup selecting c1 to c9 in order, reading the first row with
     * Iterator::next and converting it with pathElementRow9.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field> Result<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).select(c8).select(c9).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow9(c1, c2, c3, c4, c5, c6, c7, c8, c9, dto),
                        Result::err
                );
    }

    /**
     * Nine ordered checks. A row that lacks only c9 still fails as a whole, returning c9's error
     * after the eight earlier checks pass.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field> Result<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>, DSErr> pathElementRow9(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        if(dto.getAbstraction(c8).hasErr()) return Result.err(dto.getAbstraction(c8).getErr());
        if(dto.getAbstraction(c9).hasErr()) return Result.err(dto.getAbstraction(c9).getErr());
        // Reached only when all nine abstractions resolved.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get(),
                        dto.getAbstraction(c8).get(),
                        dto.getAbstraction(c9).get()
                )
        );
    }

    /**
     * Ten-field path lookup, the widest getPathElement form in this class. The projection lists c1
     * to c10 in argument order, which becomes the slot order of the TList10; the DTPath filter
     * matches path and no sorting is requested.
     */
    public static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field> Result<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>, DSErr> getPathElement(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Class<T9> c10) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).select(c8).select(c9).select(c10).finish(), DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(), DSQuery.SortingBuilder.none()), Iterator::next)
                .matchR(
                        dto -> pathElementRow10(c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, dto),
                        Result::err
                );
    }

    /**
     * Checks c1 to c10 in order and returns the first error, so the TList10 is built only when all
     * ten abstractions resolve.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field> Result<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>, DSErr> pathElementRow10(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Class<T9> c10, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        if(dto.getAbstraction(c8).hasErr()) return Result.err(dto.getAbstraction(c8).getErr());
        if(dto.getAbstraction(c9).hasErr()) return Result.err(dto.getAbstraction(c9).getErr());
        if(dto.getAbstraction(c10).hasErr()) return Result.err(dto.getAbstraction(c10).getErr());
        // All ten checks passed; values are read again and stored as c1 to c10.
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get(),
                        dto.getAbstraction(c8).get(),
                        dto.getAbstraction(c9).get(),
                        dto.getAbstraction(c10).get()
                )
        );
    }

    /**
     * Lists the rows whose DTParentPath equals path, using the defaults WhenError.fail(), a skip
     * of 0, no extra filter and no sorting, and delegates to the full two-field overload.
     */
    public static <R, T0 extends Field, T1 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Function<Result<R, DSErr>, Iterable<TypedList.TList2<T0, T1>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, fn);
    }

    /**
     * Builds a query selecting c1 and c2 whose filter starts with DTParentPath equal to path and
     * then appends the caller's filter through concat, ordered by sorting. The row iterator from
     * query goes to pathChildrenIterator2, which applies skip and err before calling fn.
     */
    public static <R, T0 extends Field, T1 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Function<Result<R, DSErr>, Iterable<TypedList.TList2<T0, T1>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator2(skip, fn, err, c1, c2, iterator));
    }

    /**
     * Applies the offset, then decides what fn receives. move(skip) reports how many rows it
     * advanced; when that equals skip, the remaining rows are wrapped in a DrainingIterator with
     * pathChildrenRow2 as converter. Example: skip = 10 with only 4 matching rows gives moved = 4,
     * so fn receives an empty list. With skip = 0 and a move count of 0, the counts match and the
     * rows go to fn.
     */
    static <R, T0 extends Field, T1 extends Field> Result<R, DSErr> pathChildrenIterator2(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList2<T0, T1>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        // A successful move still needs its count checked; only the failure branch below consults
        // err.
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                // fn is still called, with an empty list, so its Result is returned even when no
                // row lies past the offset.
                return fn.apply(new ArrayList<>(0));
            }
            // The converter, err and the source iterator are handed to DrainingIterator rather
            // than applied here, so row conversion is left to that wrapper.
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow2(c1, c2, dto)
            ));
        }

        // A failed move is judged by its error type: when err says this type must fail, the
        // failure is returned and fn is not called. The short overloads pass WhenError.fail(), so
        // for them the outcome depends on that policy's needToFail.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        // Tolerated move error: the error is dropped and fn sees no rows, so from the Iterable
        // alone this case looks the same as an empty result.
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Per-row converter for two-field children: checks c1 then c2 and returns the first error,
     * otherwise a TList2 in argument order.
     */
    static <T0 extends Field, T1 extends Field> Result<TypedList.TList2<T0, T1>, DSErr> pathChildrenRow2(Class<T0> c1, Class<T1> c2, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get()
                )
        );
    }

    /**
     * Three-field children listing with the defaults WhenError.fail(), skip 0, no extra filter and
     * no sorting, forwarded to the full overload.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Function<Result<R, DSErr>, Iterable<TypedList.TList3<T0, T1, T2>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, fn);
    }

    /**
     * Projects c1, c2 and c3, filters on DTParentPath equal to path followed by the caller's
     * filter, sorts by sorting, and passes the row iterator to pathChildrenIterator3.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Function<Result<R, DSErr>, Iterable<TypedList.TList3<T0, T1, T2>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator3(skip, fn, err, c1, c2, c3, iterator));
    }

    /**
     * Same offset rule as the two-field form: an exact move count leads to a DrainingIterator
     * converting rows with pathChildrenRow3, a short count leads to an empty list, and a failed
     * move either fails or yields an empty list depending on err.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field> Result<R, DSErr> pathChildrenIterator3(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList3<T0, T1, T2>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow3(c1, c2, c3, dto)
            ));
        }

        // Only error types that err marks as fatal stop here; others fall through to the
        // empty-list call.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Converts one child row into a TList3, returning the first DSErr among c1, c2, c3 in that
     * order.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field> Result<TypedList.TList3<T0, T1, T2>, DSErr> pathChildrenRow3(Class<T0> c1, Class<T1> c2, Class<T2> c3, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get()
                )
        );
    }

    /**
     * Four-field children listing using the default error policy, no offset, no extra filter and
     * no sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Function<Result<R, DSErr>, Iterable<TypedList.TList4<T0, T1, T2, T3>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, fn);
    }

    /**
     * Adds the caller's filter after the DTParentPath condition through concat, so both must hold
     * for a row to match; the four classes are projected in argument order.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Function<Result<R, DSErr>, Iterable<TypedList.TList4<T0, T1, T2, T3>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator4(skip, fn, err, c1, c2, c3, c4, iterator));
    }

    /**
     * Moves past skip rows, then gives fn either the converted remainder through a
     * DrainingIterator, an empty list when fewer than skip rows existed, or an empty list or error
     * when the move itself failed.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<R, DSErr> pathChildrenIterator4(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList4<T0, T1, T2, T3>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow4(c1, c2, c3, c4, dto)
            ));
        }

        // With an error type err treats as fatal, the move failure is returned and fn never runs.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Checks c1 to c4 in order; the TList4 is built only when every abstraction resolves,
     * otherwise the first error is returned.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field> Result<TypedList.TList4<T0, T1, T2, T3>, DSErr> pathChildrenRow4(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get()
                )
        );
    }

    /**
     * Five-field children listing with WhenError.fail(), skip 0 and no extra filter or sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Function<Result<R, DSErr>, Iterable<TypedList.TList5<T0, T1, T2, T3, T4>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, c5, fn);
    }

    /**
     * Selects c1 to c5, filters by parent path plus the caller's filter, sorts by sorting, and
     * defers skipping and error handling to pathChildrenIterator5.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Function<Result<R, DSErr>, Iterable<TypedList.TList5<T0, T1, T2, T3, T4>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator5(skip, fn, err, c1, c2, c3, c4, c5, iterator));
    }

    /**
     * Example: skip = 2 and a move count of 1 means only one matching row existed, so fn receives
     * an empty list rather than that row.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field> Result<R, DSErr> pathChildrenIterator5(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList5<T0, T1, T2, T3, T4>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow5(c1, c2, c3, c4, c5, dto)
            ));
        }

        // Fatal move error returns the failure; any other type falls through to fn with an empty
        // list.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Row converter for five fields, returning the first error among c1 to c5 or a TList5 in
     * argument order.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field> Result<TypedList.TList5<T0, T1, T2, T3, T4>, DSErr> pathChildrenRow5(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get()
                )
        );
    }

    /**
     * Six-field children listing with the default policy, no offset, no extra filter and no
     * sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Function<Result<R, DSErr>, Iterable<TypedList.TList6<T0, T1, T2, T3, T4, T5>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, c5, c6, fn);
    }

    /**
     * Builds the six-column query with the parent-path filter followed by the caller's filter and
     * the caller's sorting, then hands the row iterator to pathChildrenIterator6.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Function<Result<R, DSErr>, Iterable<TypedList.TList6<T0, T1, T2, T3, T4, T5>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator6(skip, fn, err, c1, c2, c3, c4, c5, c6, iterator));
    }

    /**
     * Applies skip with move and compares the count: equal leads to the DrainingIterator over
     * pathChildrenRow6, smaller leads to an empty list; a failed move is settled by err.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field> Result<R, DSErr> pathChildrenIterator6(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList6<T0, T1, T2, T3, T4, T5>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow6(c1, c2, c3, c4, c5, c6, dto)
            ));
        }

        // Only when err marks this error type as fatal is the failure returned instead of calling
        // fn.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Six ordered checks before one list; the first class whose abstraction fails decides the
     * returned error.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field> Result<TypedList.TList6<T0, T1, T2, T3, T4, T5>, DSErr> pathChildrenRow6(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get()
                )
        );
    }

    /**
     * Seven-field children listing forwarding the defaults WhenError.fail(), skip 0, no extra
     * filter and no sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Function<Result<R, DSErr>, Iterable<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, c5, c6, c7, fn);
    }

    /**
     * Projects c1 to c7 in order, combines the parent-path condition with the caller's filter,
     * applies sorting, and passes the rows to pathChildrenIterator7.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Function<Result<R, DSErr>, Iterable<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator7(skip, fn, err, c1, c2, c3, c4, c5, c6, c7, iterator));
    }

    /**
     * Same skip, count and error rules as the narrower forms, with pathChildrenRow7 as the per-row
     * converter given to DrainingIterator.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field> Result<R, DSErr> pathChildrenIterator7(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow7(c1, c2, c3, c4, c5, c6, c7, dto)
            ));
        }

        // A move failure of a type err treats as fatal ends the listing with that failure.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Checks c1 to c7 in argument order and returns the first DSErr, or a TList7 once all resolve.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field> Result<TypedList.TList7<T0, T1, T2, T3, T4, T5, T6>, DSErr> pathChildrenRow7(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get()
                )
        );
    }

    /**
     * Eight-field children listing with the default error policy and no offset, extra filter or
     * sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Function<Result<R, DSErr>, Iterable<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, c5, c6, c7, c8, fn);
    }

    /**
     * Selects c1 to c8, filters by DTParentPath plus the caller's filter, sorts by sorting, and
     * defers to pathChildrenIterator8.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Function<Result<R, DSErr>, Iterable<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).select(c8).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator8(skip, fn, err, c1, c2, c3, c4, c5, c6, c7, c8, iterator));
    }

    /**
     * Moves past skip rows; an exact count wraps the rest in a DrainingIterator with
     * pathChildrenRow8, a short count or a tolerated move error gives fn an empty list.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field> Result<R, DSErr> pathChildrenIterator8(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow8(c1, c2, c3, c4, c5, c6, c7, c8, dto)
            ));
        }

        // Fatal move error types are returned as failures and fn is skipped.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Eight ordered checks; a row missing any requested abstraction yields the first such error
     * instead of a TList8.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field> Result<TypedList.TList8<T0, T1, T2, T3, T4, T5, T6, T7>, DSErr> pathChildrenRow8(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        if(dto.getAbstraction(c8).hasErr()) return Result.err(dto.getAbstraction(c8).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get(),
                        dto.getAbstraction(c8).get()
                )
        );
    }

    /**
     * Nine-field children listing forwarding WhenError.fail(), skip 0, no extra filter and no
     * sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Function<Result<R, DSErr>, Iterable<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, c5, c6, c7, c8, c9, fn);
    }

    /**
     * Projects c1 to c9 in order with the parent-path filter followed by the caller's filter and
     * the caller's sorting, then passes the row iterator to pathChildrenIterator9.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Function<Result<R, DSErr>, Iterable<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).select(c8).select(c9).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator9(skip, fn, err, c1, c2, c3, c4, c5, c6, c7, c8, c9, iterator));
    }

    /**
     * Same offset handling as the other children forms, converting remaining rows with
     * pathChildrenRow9 inside a DrainingIterator governed by err.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field> Result<R, DSErr> pathChildrenIterator9(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow9(c1, c2, c3, c4, c5, c6, c7, c8, c9, dto)
            ));
        }

        // Only error types err marks as fatal return the move failure; others lead to an empty
        // list for fn.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Checks c1 to c9 in argument order and returns the first DSErr, otherwise builds the TList9.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field> Result<TypedList.TList9<T0, T1, T2, T3, T4, T5, T6, T7, T8>, DSErr> pathChildrenRow9(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        if(dto.getAbstraction(c8).hasErr()) return Result.err(dto.getAbstraction(c8).getErr());
        if(dto.getAbstraction(c9).hasErr()) return Result.err(dto.getAbstraction(c9).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get(),
                        dto.getAbstraction(c8).get(),
                        dto.getAbstraction(c9).get()
                )
        );
    }

    /**
     * Ten-field children listing, the widest getPathChildren form in this class, using the default
     * policy with no offset, extra filter or sorting.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Class<T9> c10, Function<Result<R, DSErr>, Iterable<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>>> fn) {
        return DSStatic02Autogen.getPathChildren(ds, WhenError.fail(), 0, DSQuery.FilterBuilder.none(), DSQuery.SortingBuilder.none(), path, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, fn);
    }

    /**
     * Selects c1 to c10 in argument order, filters by DTParentPath plus the caller's filter,
     * applies sorting, and hands the rows to pathChildrenIterator10.
     */
    public static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field> Result<R, DSErr> getPathChildren(DataSource ds, WhenError err, long skip, DSQuery.Filter filter, DSQuery.Sorting sorting, Path path, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Class<T9> c10, Function<Result<R, DSErr>, Iterable<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>>> fn) {
        return DSStatic02Autogen.query(ds, DSQuery.Query.create(DSQuery.ProjectionBuilder.declare().select(c1).select(c2).select(c3).select(c4).select(c5).select(c6).select(c7).select(c8).select(c9).select(c10).finish(), DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(path).concat(filter).finish(), sorting),
                iterator -> pathChildrenIterator10(skip, fn, err, c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, iterator));
    }

    /**
     * Example: skip = 0 with a move count of 0 matches, so every remaining row reaches fn through
     * a DrainingIterator converting with pathChildrenRow10; a smaller count gives an empty list.
     */
    static <R, T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field> Result<R, DSErr> pathChildrenIterator10(long skip, Function<Result<R, DSErr>, Iterable<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>>> fn, WhenError err, Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Class<T9> c10, Iterator<DTO> iterator) {
        Result<Long, DSErr> moved = iterator.move(skip);
        if(moved.isOk()) {
            // the offset lies past the last row
            if(moved.get() != skip) {
                return fn.apply(new ArrayList<>(0));
            }
            return fn.apply(new DrainingIterator<>(
                    err,
                    iterator,
                    dto -> pathChildrenRow10(c1, c2, c3, c4, c5, c6, c7, c8, c9, c10, dto)
            ));
        }

        // A move error of a type err marks as fatal is returned and fn is not called.
        if(err.needToFail(moved.getErr().getType())) {
            return Result.err(moved);
        }
        return fn.apply(new ArrayList<>(0));
    }

    /**
     * Ten ordered checks; the TList10 is built only when all ten abstractions resolve, otherwise
     * the first failing class's error is returned.
     */
    static <T0 extends Field, T1 extends Field, T2 extends Field, T3 extends Field, T4 extends Field, T5 extends Field, T6 extends Field, T7 extends Field, T8 extends Field, T9 extends Field> Result<TypedList.TList10<T0, T1, T2, T3, T4, T5, T6, T7, T8, T9>, DSErr> pathChildrenRow10(Class<T0> c1, Class<T1> c2, Class<T2> c3, Class<T3> c4, Class<T4> c5, Class<T5> c6, Class<T6> c7, Class<T7> c8, Class<T8> c9, Class<T9> c10, DTO dto) {
        if(dto.getAbstraction(c1).hasErr()) return Result.err(dto.getAbstraction(c1).getErr());
        if(dto.getAbstraction(c2).hasErr()) return Result.err(dto.getAbstraction(c2).getErr());
        if(dto.getAbstraction(c3).hasErr()) return Result.err(dto.getAbstraction(c3).getErr());
        if(dto.getAbstraction(c4).hasErr()) return Result.err(dto.getAbstraction(c4).getErr());
        if(dto.getAbstraction(c5).hasErr()) return Result.err(dto.getAbstraction(c5).getErr());
        if(dto.getAbstraction(c6).hasErr()) return Result.err(dto.getAbstraction(c6).getErr());
        if(dto.getAbstraction(c7).hasErr()) return Result.err(dto.getAbstraction(c7).getErr());
        if(dto.getAbstraction(c8).hasErr()) return Result.err(dto.getAbstraction(c8).getErr());
        if(dto.getAbstraction(c9).hasErr()) return Result.err(dto.getAbstraction(c9).getErr());
        if(dto.getAbstraction(c10).hasErr()) return Result.err(dto.getAbstraction(c10).getErr());
        return Result.ok(
                TypedList.create(
                        dto.getAbstraction(c1).get(),
                        dto.getAbstraction(c2).get(),
                        dto.getAbstraction(c3).get(),
                        dto.getAbstraction(c4).get(),
                        dto.getAbstraction(c5).get(),
                        dto.getAbstraction(c6).get(),
                        dto.getAbstraction(c7).get(),
                        dto.getAbstraction(c8).get(),
                        dto.getAbstraction(c9).get(),
                        dto.getAbstraction(c10).get()
                )
        );
    }


    /**
     * Fetches the c1 abstraction from the open transaction. On success applyFunction calls fn with
     * it; on failure the DSErr is rewrapped as a Result of the caller's type R, so fn is skipped.
     */
    private static <R, T0> Result<R, DSErr> matchAbstraction(Class<T0> c1, Functions.Function1<Result<R, DSErr>, T0> fn, DataSourceTransaction tx) {
        return tx.getAbstraction(c1).matchR(abs -> applyFunction(fn, abs), v -> Result.err(v));
    }

    /**
     * Counterpart used by the Default-level getAbstractions; it matches the transaction's
     * abstraction the same way and differs only in calling applyFunctionDefault.
     */
    private static <R, T0> Result<R, DSErr> matchAbstractionDefault(Class<T0> c1, Functions.Function1<Result<R, DSErr>, T0> fn, DataSourceTransaction tx) {
        return tx.getAbstraction(c1).matchR(abs -> applyFunctionDefault(fn, abs), v -> Result.err(v));
    }

    /**
     * Calls fn with the abstraction and returns its Result as is. The cast targets the type
     * variable T0, which Java erases, so it performs no runtime check.
     */
    private static <R, T0> Result<R, DSErr> applyFunctionDefault(Functions.Function1<Result<R, DSErr>, T0> fn, T0 abs) {
        return fn.apply((T0) abs);
    }

    /**
     * Same body as applyFunctionDefault, reached through matchAbstraction for the level-taking
     * getAbstractions.
     */
    private static <R, T0> Result<R, DSErr> applyFunction(Functions.Function1<Result<R, DSErr>, T0> fn, T0 abs) {
        return fn.apply((T0) abs);
    }
}
