/*
 * Produces Java source text by printing templates through Lang.println and Lang.print, with each
 * {} marker paired with the arguments that follow. For each arity from 1 to 10 it covers typed
 * list classes, the Function1 to Function10 interfaces, and the getPathElement and getPathChildren
 * helpers. Each generator builds comma-separated fragments in an inner loop and adds the comma
 * only when x <= i-2, so the last item has none. main runs only genTypedFunctionsInterface.
 */
package std;

class CodeGen {
  public static void main(String[] args) {
    genTypedFunctionsInterface();
  }
  /**
   * For each arity, prints a short getPathChildren overload. It passes defaults (WhenError.fail(),
   * offset 0, no filter, no sorting) to the full overload printed right after it.
   */
  private static void genVFSGetPathChildren() {
    for (int i = 1; i <= 10; ++i) {
      String types = "";
      String typeParams = "";
      String typesNoClass = "";
      // For i=3: types is "T0,T1,T2", typeParams is "Class<T0> type0, Class<T1> type1, Class<T2>
      // type2", and typesNoClass is "type0, type1, type2".
      for (int x = 0; x < i; ++x) {
        types += "T" + x;
        typeParams += "Class<T" + x + "> type" + x;
        typesNoClass += "type" + x;
        if (x <= i-2) {
          types += ",";
          typeParams += ", ";
          typesNoClass += ", ";
        }
      }
      Lang.println("  public static <R, {}> Result<R, DSErr> getPathChildren(DataSource ds, Optional<Path> parent, {}, Function<Result<R, DSErr>, Iterable<TList{}<{}>>> consumer) {",
          types,typeParams,i,types);
      Lang.println("    return getPathChildren(ds, WhenError.fail(), 0, FilterBuilder.none(), SortingBuilder.none(), parent, {}, consumer);",typesNoClass);
      Lang.println("  }");

      Lang.println(" public static <R, {}> Result<R, DSErr> getPathChildren(DataSource ds, WhenError ignoreErrs, long iteratorOffset, Filter additionalFilter, Sorting sorting, Optional<Path> parent, {}, Function<Result<R, DSErr>, Iterable<TList{}<{}>>> consumer) {",
          types,typeParams,i,types);
      // The generated projection selects every typeN that the consumer later reads.
      String selects = "";
      for (int x = 0; x < i; ++x) {
        selects += ".select(type" + x + ")";
      }
      Lang.println("    Result<R, DSErr> rEntry = ds.execute(IsolationLevel.None, tx -> tx.withEntries(ProjectionBuilder.declare(){}.finish(),", selects);
      Lang.println("    FilterBuilder.declare().where(AbstractionParentPath.class).is(parent).concat(additionalFilter).finish(),");
      Lang.println("    sorting,");
      Lang.println("    it -> {");
      // The generated code moves the iterator by iteratorOffset. If fewer steps were taken, the
      // consumer gets an empty list; otherwise it gets a DrainingIterator that maps each DTO to a
      // TypedList.
      Lang.println("      Result<Long, DSErr> rMov = it.move(iteratorOffset);");
      Lang.println("      if (rMov.isOk()) {");
      Lang.println("        if (rMov.get() != iteratorOffset) {");
      Lang.println("          return consumer.apply(new ArrayList<>(0));");
      Lang.println("        } else {");
      Lang.println("          return consumer.apply(new DrainingIterator<>(ignoreErrs, it, dto -> {");
      // Each abstraction is checked for an error before any get(), so the generated lambda returns
      // the first error instead of building a partial list.
      for (int x = 0; x < i; ++x) {
        Lang.println("    if (dto.getAbstraction(type{}).hasErr()) {return Result.err(dto.getAbstraction(type{}).getErr());}",x,x);
      }
      Lang.println("return Result.ok(TypedList.create(");
      for (int x = 0; x < i; ++x) {
        Lang.print("dto.getAbstraction(type{}).get()",x);
        if (x <= i-2) {
          Lang.print(",\n");
        } else {
          Lang.print("\n");
        }
      }
      Lang.println(" ));");
      Lang.println("           }));   ");
      Lang.println("        }");
      Lang.println("     } else {");
      // A failed move is returned as an error only when ignoreErrs.needToFail says so for its
      // type; otherwise the consumer sees an empty list.
      Lang.println("    if (ignoreErrs.needToFail(rMov.getErr().getType())) {");
      Lang.println("        return Result.err(rMov.getErr());");
      Lang.println("    } else {");
      Lang.println("        return consumer.apply(new ArrayList<>(0));");
      Lang.println("    }");
      Lang.println("  }");
      Lang.println(" }");
      Lang.println("));");
      Lang.println("return rEntry;");
      Lang.println("}");
    }
  }
  /**
   * Prints getPathElement overloads that take the current entry whose AbstractionPath equals path.
   * The entry is mapped to a TList of the selected abstractions, or to the first error found.
   */
  private static void genVFSGetPathElement() {
    for (int i = 1; i <= 10; ++i) {
      String types = "";
      String typeParams = "";
      for (int x = 0; x < i; ++x) {
        types += "T" + x;
        typeParams += "Class<T" + x + "> type" + x;
        if (x <= i-2) {
          types += ",";
          typeParams += ", ";
        }
      }
      Lang.println(" public static <{}> Result<TList{}<{}>, DSErr> getPathElement(DataSource ds, Path path, {}) {",types,i,types,typeParams);
      Lang.println("   Result<DTO, DSErr> rEntry = ds.execute(IsolationLevel.None, tx -> tx.withEntries(");
      Lang.println("        ProjectionBuilder.declare().");

      // Each "select(typeN)." line ends in a dot, so the printed chain continues into finish().
      for (int x = 0; x < i; ++x) {
        Lang.println("                   select(type{}).",x);
      }

      Lang.println("                    finish(),");
      Lang.println("            FilterBuilder.declare().where(AbstractionPath.class).is(path).finish(),");
      Lang.println("            SortingBuilder.none(),");
      Lang.println("            Iterator::getCurrent");
      Lang.println("    ));");
      Lang.println("");
      Lang.println("return rEntry.matchR(dto -> {");
      for (int x = 0; x < i; ++x) {
        Lang.println("    if (dto.getAbstraction(type{}).hasErr()) {return Result.err(dto.getAbstraction(type{}).getErr());}",x,x);
      }
      Lang.println("return Result.ok(TypedList.create(");
      for (int x = 0; x < i; ++x) {
        Lang.print("dto.getAbstraction(type{}).get()",x);
        if (x <= i-2) {
          Lang.print(",\n");
        } else {
          Lang.print("\n");
        }
      }
      Lang.println(" ));");
      Lang.println("}, Result::err);");
      Lang.println("}");
    }
  }

  /**
   * Prints TList1 to TList10 as a chain. Each one extends the previous with the earlier type
   * arguments and adds one field for its last type; TList1 extends plain TypedList.
   */
  private static void genTypedDerivatedLists() {
    String[] typedLists = {"TypedList", "TList1", "TList2", "TList3", "TList4", "TList5", "TList6", "TList7", "TList8", "TList9", "TList10"};
    for (int i = 1; i < typedLists.length; ++i) {
      String t = typedLists[i];
      String tPrototype1 = "";
      String tPrototype2 = "";
      String vPrototype2 = "";
      String vPrototype3 = "";
      String typeOnly1 = "";
      // typeOnly1 and vPrototype3 hold only the first i-1 items, for the parent type and the super
      // call, with commas added while x <= i-3. For i=3 these give "T0,T1" and "value0,value1".
      for (int x = 0; x < i; ++x) {
        tPrototype1 += "T" + x;
        tPrototype2 += "T" + x + " value" + x;
        vPrototype2 += "value" + x;
        if (x <= i-2) {
          typeOnly1 += "T" + x;
          vPrototype3 += "value" + x;
          tPrototype1 += ",";
          tPrototype2 += ",";
          vPrototype2 += ",";
        }
        if (x <= i-3) {
          typeOnly1 += ",";
          vPrototype3 += ",";
        }
      }
      // For i=1 the parent is TypedList with no type arguments, and no super call is printed.
      Lang.print("public static class {}<{}> extends {}{} {\n", t, tPrototype1, typedLists[i-1] + ((i > 1)?("<" + typeOnly1 + ">"):(""))


      );
      // Only the newest value is stored in this class; earlier items and their getters come from
      // the parent class.
      Lang.print("\tprivate final T{} mValue{};\n", i-1, i-1);
      Lang.print("\tprivate {}({}) {\n", t, tPrototype2);
      if (i > 1) {Lang.print("\t\tsuper({});\n", vPrototype3);}
      Lang.print("\t\tmValue{} = value{};\n\t}\n", i-1, i-1);
      Lang.print("\tpublic T{} getItem{}(){\n\t\treturn mValue{};\n\t}\n}\n" ,i-1, i-1, i-1);
      Lang.print("public static <{}> {}<{}> create({}) {\n", tPrototype1, t, tPrototype1, tPrototype2);
      Lang.print("\treturn new {}<>({});\n}\n", t, vPrototype2);
    }
  }

  /**
   * Prints a Functions holder whose Function1 to Function10 interfaces take T0..T(i-1) and return
   * R. Its printed private constructor throws InternalError.
   */
  private static void genTypedFunctionsInterface() {
    Lang.println("public class Functions {");
    Lang.println("\tprivate Functions() { throw new InternalError(); }\n");
    for (int i = 1; i <= 10; ++i) {
      String funcName = "Function" + i;
      // types starts with "R," so for i=2 it becomes "R,T0,T1".
      String types = "R" + ",";
      String vPrototype = "";
      for (int x = 0; x < i; ++x) {
        types += "T" + x;
        vPrototype += "T" + x + " value" + x;
        if (x <= i-2) {
          types += ",";
          vPrototype += ",";
        }
      }
      Lang.println("\tpublic interface {}<{}> {", funcName, types);
      Lang.println("\t\t{} apply({});", "R", vPrototype);
      Lang.println("\t}");
    }
    Lang.println("}");
  }
  /**
   * Prints flat TList1 to TList10 classes. Each extends TypedList directly and keeps every value
   * in its own field.
   */
  private static void genTypedLists() {
    String[] typedLists = {"TList1", "TList2", "TList3", "TList4", "TList5", "TList6", "TList7", "TList8", "TList9", "TList10"};
    for (int i = 1; i <= typedLists.length; ++i) {
      String t = typedLists[i-1];
      String tPrototype = "";
      String vPrototype = "";
      String vPrototype2 = "";
      for (int x = 0; x < i; ++x) {
        tPrototype += "T" + x;
        vPrototype += "T" + x + " value" + x;
        vPrototype2 += "value" + x;
        if (x <= i-2) {
          tPrototype += ",";
          vPrototype += ",";
          vPrototype2 += ",";
        }
      }
      Lang.println("public static class {}<{}> extends TypedList {", t, tPrototype);
      for (int x = 0; x < i; ++x) {
        Lang.println("private final T{} mValue{};", x,x);
      }
      Lang.println("private {}({}) {", t, vPrototype);
      for (int x = 0; x < i; ++x) {
        Lang.println("mValue{} = value{};",x,x);
      }
      Lang.println("}");
      for (int x = 0; x < i; ++x) {
        Lang.println("public T{} getItem{}() {", x,x);
        Lang.println("return mValue{};",x);
        Lang.println("}");
      }
      Lang.println("}");

      // A static create factory is printed because the printed constructor is private.
      Lang.println("public static <{}> {}<{}> create({}) {", tPrototype, t, tPrototype, vPrototype);
      Lang.println("return new {}<>({});", t, vPrototype2);
      Lang.println("}");

    }
  }

}
