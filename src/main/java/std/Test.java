/*
 * Runs a self-check from main: two Lang.matchTrace calls must return the expected booleans,
 * otherwise a RuntimeException with "logic broken" is thrown. Several Result match, matchR, ifOk
 * and ifErr calls then run on one ok value and print through Lang.println. The method ends by
 * sleeping one second and printing "apply".
 */
package std;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Test {


    public static void main(String[] args) {
        helloWorld();
    }

    public static void helloWorld() {
        // a plain Exception matches no handler, so the unmatched case must win
        boolean dada = (boolean) Lang.matchTrace(

                new Exception(),
                Lang.unmatched((Object o) -> true),
                Lang.is(IOException.class, (IOException e) -> false)
        );
        if (dada != true) {
            throw new RuntimeException("logic broken");
        }


        // An IOException is offered handlers for FileNotFoundException and IOException; the check
        // below requires false, so the subclass handler must not fire for an exception of its
        // superclass.
        dada = (boolean) Lang.matchTrace(

                new IOException(),
                Lang.unmatched((Object o) -> true),
                Lang.is(FileNotFoundException.class, (FileNotFoundException e) -> true),
                Lang.is(IOException.class, (IOException e) -> false)
        );
        if (dada != false) {
            throw new RuntimeException("logic broken");
        }

        Result<String, Integer> muh = Result.ok("hallo");

        Result<String, Blub> sol = muh.match((String s) -> {
            Lang.println("got res {}", s);
            return Result.ok("");
        }, (Integer i) -> {
            return Result.err(Blub.bla);
        });

        // The same match call yields a Float here, so its result type follows what the branch
        // lambdas return.
        Float floatVal = muh.match((String s) -> {
            Lang.println("got res {}", s);
            return 1.0f;
        }, (Integer i) -> {
            return 2.0f;
        });

        muh.matchR((String s) -> {
            Lang.println("got res {}", s);
            return Result.ok("");
        }, (Integer i) -> {
            return Result.err(Blub.bla);
        });


        // With only the value branch given, the error type of the result becomes None.
        Result<String, None> result = muh.match((String s) -> {
            Lang.println("got res {}", s);
            return Result.ok("");
        });

        muh.ifOk((String s) -> {
            Lang.println("got res {}", s);
            return Result.ok("");
        }).ifErr((Integer i) -> {
            // A nonzero error code is turned into a success and zero stays an error.
            if (i != 0) {
                return Result.ok("yippie");
            } else {
                return Result.err(Blub.bla);
            }
        });

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Lang.println("apply");
    }


    private enum Blub {
        bla,
    }
}
