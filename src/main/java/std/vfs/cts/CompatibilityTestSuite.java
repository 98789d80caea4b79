/*
 * Decides which fixed profiles a data source meets and prints the outcome. validate walks the
 * CTSProfile constants and keeps those whose declared capabilities subsetOf finds within the data
 * source's own. It asks each kept profile for a CTSReport, which the Database and VFSRead profiles
 * get from validator objects of their own. A report collects errors and notes, and it passes only
 * with no errors. printValidationStatus runs validate, lists passing profiles, then the errors of
 * failing ones, then the notes, and can throw AssertionError instead when asked to.
 */
package std.vfs.cts;

import static std.Collections.unmodifiableSetOf;
import static std.Lang.println;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import std.Err;
import std.vfs.DataSource;
import std.vfs.abstractions.dao.AbstractionDisplayName;
import std.vfs.abstractions.dao.AbstractionEntryType;
import std.vfs.abstractions.dao.AbstractionId;
import std.vfs.abstractions.dao.AbstractionLastMod;
import std.vfs.abstractions.dao.AbstractionParentPath;
import std.vfs.abstractions.dao.AbstractionPath;
import std.vfs.abstractions.dao.AbstractionStreamRead;
import std.vfs.abstractions.dao.AbstractionStreamWrite;
import std.vfs.abstractions.ds.VFSAbstractionCreatePath;
import std.vfs.abstractions.ds.VFSAbstractionDeletePath;
import std.vfs.abstractions.ds.VFSAbstractionMovePath;

/**
 * Checks, if the implementation is capable of providing an implementation similar to the given profile.
 */
public class CompatibilityTestSuite {

    /**
     * Pairs a log message with an optional payload; fail(String) and note store null there, which
     * printValidationStatus checks before printing.
     */
    private static class ReportLog<T> {
        private final String message;
        private final T payload;

        ReportLog(final String message, final T payload) {

            this.message = message;
            this.payload = payload;
        }
    }
    /**
     * Result of checking one profile: errors decide the outcome, while notes are informational and
     * never change validates().
     */
    public static class CTSReport {

        private final CTSProfile mProfile;
        /**
         * Read directly by printValidationStatus, which numbers each entry from 1 when listing a
         * failing profile's reasons.
         */
        private final List<ReportLog<Err<?>>> mErrors;
        /**
         * Counted across all reports by printValidationStatus and printed after the verdict,
         * grouped by profile name.
         */
        private final List<ReportLog<Err<?>>> mNotes;


        public CTSReport(final CTSProfile profile) {
            mProfile = profile;
            mErrors = new ArrayList<>();
            mNotes = new ArrayList<>();
        }

        public CTSProfile getProfile() {
            return mProfile;
        }

        public void fail(final String msg, final Err<?> err) {
            mErrors.add(new ReportLog<Err<?>>(msg, err));
        }

        public void fail(final String msg) {
            mErrors.add(new ReportLog<Err<?>>(msg, null));
        }

        public void note(final String msg) {
            mNotes.add(new ReportLog<Err<?>>(msg, null));
        }

        /**
         * An empty error list means pass, so a report holding only notes, or nothing at all,
         * validates.
         */
        public boolean validates() {
            return mErrors.size() == 0;
        }

    }

    /**
     * Implemented by every CTSProfile; the outcome of isAssignableFrom decides whether validate is
     * run at all.
     */
    public interface ProfileValidator {

        boolean isAssignableFrom(DataSource dataSource);

        boolean isAssignableFrom(Capabilities capabilities);

        CTSReport validate(DataSource vfs);
    }






    /**
     * Each constant declares the capabilities a data source must offer, split by availability
     * category, and how it is tested; the two isAssignableFrom methods shared at the end compare
     * these declarations with a data source's own.
     */
    public enum CTSProfile implements Capabilities, ProfileValidator {


        Database {
            @Override
            public Set<Class<?>> getProjections(final AvailabilityCategory category) {
                // The default branch runs only if AvailabilityCategory gains a value this switch
                // does not name; the same holds for the other profiles.
                switch (category) {
                    case Guaranteed:
                        return unmodifiableSetOf(AbstractionId.class);
                    case Optional:
                        return unmodifiableSetOf();
                    default:
                        throw new InternalError("unkown " + category);
                }
            }

            @Override
            public Set<Class<?>> getDataSourceAbstractions(final AvailabilityCategory category) {
                // Empty for both categories, so subsetOf never rejects a data source for its
                // abstractions under this profile.
                return unmodifiableSetOf();
            }

            @Override
            public Set<PrototypeSorting<?>> getSortings() {
                // The shared PrototypeSorting.none(), so the data source must report a sorting
                // equal to it, with both field and directions null.
                return unmodifiableSetOf(PrototypeSorting.none());
            }

            @Override
            public Set<PrototypeFilteringExpression> getFilterings() {
                // One single-step expression, Is on AbstractionId with connector Finish as
                // fromExpression builds it; the data source must list an equal expression.
                return unmodifiableSetOf(PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionId.class));
            }

            @Override
            public CTSReport validate(final DataSource dataSource) {
                // A fresh validator for each call fills a new report for this profile.
                return new ValidatorDatabase().run(this, dataSource);
            }
        },

        VFSRead {
            @Override
            public Set<Class<?>> getProjections(final AvailabilityCategory category) {
                switch (category) {
                    case Guaranteed:
                        // subsetOf compares categories one to one, so these five must appear among
                        // the data source's Guaranteed projections, not just anywhere.
                        return unmodifiableSetOf(AbstractionId.class, AbstractionPath.class, AbstractionParentPath.class, AbstractionLastMod.class, AbstractionEntryType.class);
                    case Optional:
                        // Likewise AbstractionStreamRead must be among the data source's Optional
                        // projections; listing it only as Guaranteed fails subsetOf.
                        return unmodifiableSetOf(AbstractionStreamRead.class); //streamwrite is allowed, but not required
                    default:
                        throw new InternalError("unkown " + category);
                }
            }

            @Override
            public Set<Class<?>> getDataSourceAbstractions(final AvailabilityCategory category) {
                return unmodifiableSetOf();
            }

            @Override
            public Set<PrototypeSorting<?>> getSortings() {
                return unmodifiableSetOf(PrototypeSorting.none());
            }

            @Override
            public Set<PrototypeFilteringExpression> getFilterings() {
                // Two separate single-step expressions, Is on path and Is on parent path; the data
                // source must list both.
                return unmodifiableSetOf(
                        PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionPath.class),
                        PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionParentPath.class));
            }

            @Override
            public CTSReport validate(final DataSource dataSource) {
                return new ValidatorVFSRead().run(this, dataSource);
            }
        },

        PathBasedWrite {
            @Override
            public Set<Class<?>> getProjections(final AvailabilityCategory category) {
                switch (category) {
                    case Guaranteed:
                        // Adds AbstractionDisplayName to the VFSRead set, so this profile cannot
                        // match a data source whose Guaranteed projections lack it.
                        return unmodifiableSetOf(AbstractionId.class, AbstractionPath.class, AbstractionParentPath.class, AbstractionLastMod.class, AbstractionEntryType.class, AbstractionDisplayName.class);
                    case Optional:
                        return unmodifiableSetOf(AbstractionStreamRead.class, AbstractionStreamWrite.class); //streamwrite is allowed, but not required
                    default:
                        throw new InternalError("unkown " + category);
                }
            }

            @Override
            public Set<Class<?>> getDataSourceAbstractions(final AvailabilityCategory category) {
                // Ignores the category, so subsetOf, which asks for both Guaranteed and Optional,
                // needs all three path abstractions in each of the data source's two sets.
                return unmodifiableSetOf(VFSAbstractionCreatePath.class, VFSAbstractionDeletePath.class, VFSAbstractionMovePath.class);
            }

            @Override
            public Set<PrototypeSorting<?>> getSortings() {
                return unmodifiableSetOf(PrototypeSorting.none());
            }

            @Override
            public Set<PrototypeFilteringExpression> getFilterings() {
                return unmodifiableSetOf(
                        PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionPath.class),
                        PrototypeFilteringExpression.fromExpression(DataSource.FilterComparator.Is, AbstractionParentPath.class));
            }

            @Override
            public CTSReport validate(final DataSource vfs) {
                throw new InternalError();
            }
        };

        @Override
        public boolean isAssignableFrom(final Capabilities capabilities) {
            // The profile is the required side: every capability it declares must be found in the
            // given capabilities, and extras there are allowed.
            return subsetOf(this, capabilities);
        }

        @Override
        public boolean isAssignableFrom(final DataSource dataSource) {
            // Judged only on what getCapabilities reports; nothing is exercised on the data source
            // here.
            return isAssignableFrom(dataSource.getCapabilities());
        }
    }

    /**
     * Tests, if every projection, abstraction, filtering and sorting of `a` is also provided by `b`.
     */
    public static boolean subsetOf(final Capabilities a, final Capabilities b) {
        // Guaranteed and Optional are checked separately, so a type is accepted only if b lists it
        // under the same category as a; an empty set in a passes without any lookup.
        for (Capabilities.AvailabilityCategory cat : Capabilities.AvailabilityCategory.values()) {
            for (Class<?> typeA : a.getProjections(cat)) {
                boolean foundAinB = false;
                for (Class<?> typeB : b.getProjections(cat)) {
                    // Class does not override equals, so this identity test is the same one equals
                    // would make; each lookup is a linear scan, so the cost grows with the product
                    // of both set sizes.
                    if (typeA == typeB) {
                        foundAinB = true;
                        break;
                    }
                }
                if (!foundAinB) {
                    return false;
                }
            }
        }

        for (Capabilities.AvailabilityCategory cat : Capabilities.AvailabilityCategory.values()) {
            for (Class<?> typeA : a.getDataSourceAbstractions(cat)) {
                boolean foundAinB = false;
                for (Class<?> typeB : b.getDataSourceAbstractions(cat)) {
                    if (typeA == typeB) {
                        foundAinB = true;
                        break;
                    }
                }
                if (!foundAinB) {
                    return false;
                }
            }
        }

        //that may get very expensive, since every prototype would have to be compared to every filter epxression,
        //which in most cases produces a big matrix of evaluations
        for (PrototypeFilteringExpression expA : a.getFilterings()) {
            boolean foundAinB = false;
            for (PrototypeFilteringExpression expB : b.getFilterings()) {
                // Compares the expressions' term lists, and so each step's comparator, field type
                // and connector, rather than using isPrototypeOf.
                if (expA.equals(expB)) {
                    foundAinB = true;
                    break;
                }
            }
            if (!foundAinB) {
                return false;
            }
        }

        for(PrototypeSorting<?> sortA : a.getSortings()) {
            boolean foundAinB = false;
            for(PrototypeSorting<?> sortB : b.getSortings()) {
                // PrototypeSorting.equals matches field type and direction set, so the none()
                // sorting matches only a sorting whose two parts are both null.
                if(sortA.equals(sortB)) {
                    foundAinB = true;
                    break;
                }
            }

            if(!foundAinB) {
                return false;
            }

        }

        // Reached only when every declared item of a was found in b, so an a with all four kinds
        // empty counts as a subset of anything.
        return true;
    }
    public interface CTSTest {

        /**
         * Runs checks for a profile against a data source and returns the filled report.
         */
        CTSReport run(CTSProfile profile,DataSource vfs);

    }

    /**
     * No instances: every entry point is static.
     */
    private CompatibilityTestSuite() {
    }

    /**
     * Expensive operation, which generates details report as well.
     */
    public static List<CTSReport> validate(final DataSource dataSource) {

        // One report for each assignable profile, in enum declaration order; profiles that are not
        // assignable get no report, so the list may be empty.
        List<CTSReport> res = new ArrayList<>();
        for (CTSProfile profile : CTSProfile.values()) {
            if (profile.isAssignableFrom(dataSource)) {
                // profile.validate may throw; printValidationStatus catches anything thrown here.
                res.add(profile.validate(dataSource));
            }
        }
        return res;
    }



    public static void printValidationStatus(final DataSource vfs,final boolean throwWhenFailing) {

        println("the virtual file system '{}'[{}] conforms to the following profiles:",vfs.getClass().getName(),vfs.getId());
        // notes totals note entries over all reports, count tallies passing profiles and countFail
        // failing ones; for example, Database passing and VFSRead failing give count 1 and
        // countFail 1.
        int notes = 0;
        int count = 0;
        int countFail = 0;
        List<CTSReport> res;

        // Any Throwable from validation ends the method after logging: it is rethrown wrapped in
        // AssertionError when throwWhenFailing is set, otherwise its stack trace is printed and
        // nothing else is reported.
        try {
            res = validate(vfs);
        } catch (Throwable t) {
            println("   * the ds cannot be validated due to an internal exception. This usually indicates a massive implementation failure in {}", vfs.getClass());
            println("reason: ");
            if (throwWhenFailing) {
                throw new AssertionError("failed to validate due to internal error", t);
            } else {
                t.printStackTrace();
            }
            return;
        }

        for (CTSReport report : res) {
            notes += report.mNotes.size();
            if (report.validates()) {
                println("   * {}", report.getProfile());
                count++;
            } else {
                countFail++;
            }
        }

        println("--------------");

        if (countFail > 0) {
            println("==============");
            println("however, it fails to validate against the following assignable profiles:");
            // Set by any failing report; because countFail > 0 guarantees at least one, die is
            // true whenever this block runs.
            boolean die = false;
            for (CTSReport report : res) {
                if (!report.validates()) {
                    die = true;
                    println("{} - reasons:", report.getProfile());
                    int ctr = 1;
                    for (ReportLog<Err<?>> logEntry : report.mErrors) {

                        // Errors from fail(String) carry no payload, so only the message is
                        // printed for them.
                        if (logEntry.payload != null) {
                            println("   {}) {}: {}", ctr, logEntry.message, logEntry.payload);
                        } else {
                            println("   {}) {}", ctr, logEntry.message);
                        }
                        ctr++;
                    }
                }
            }

            // The non-short-circuit & still yields true only when both hold; throwing here skips
            // the verdict and the notes below.
            if (die & throwWhenFailing) {
                throw new AssertionError("at least one CTS does not validate. Please check log");
            }

        }

        // Also reached when no profile was assignable, because res is then empty; with
        // throwWhenFailing this throws even though no report failed.
        if (count == 0) {
            if (throwWhenFailing) {
                throw new AssertionError("dude, your VFS is barely usable because it does not conform to any profile");
            }
            println("dude, your VFS is barely usable");
        } else {
            println("good joob, your VFS validates successful against {} profiles. Not bad.", count);
        }


        // Notes print only if nothing above threw, and they include notes from failing profiles.
        if (notes > 0) {
            println("---------------");
            println("the following log may be helpful as well:");
            for (CTSReport report : res) {
                if (report.mNotes.size() > 0) {
                    println(report.getProfile().name());
                    for (ReportLog<?> log : report.mNotes) {
                        println("    {}", log.message);
                    }
                }
            }
        }

    }

}
