package de.brilaro.lib.benchmark;

import de.brilaro.lib.benchmark.BenchmarkReport.ReportGroup;
import de.brilaro.lib.benchmark.BenchmarkReport.ReportItem;
import de.brilaro.lib.benchmark.MeasuredData.DataFormat;
import de.brilaro.lib.benchmark.MeasuredData.DataType;
import de.brilaro.lib.benchmark.MeasuredData.DataUnit;
import de.brilaro.lib.benchmark.MeasuredData.Field;
import de.brilaro.lib.ip.ImageProcessorBatchHandler.BatchItem;
import de.brilaro.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BenchmarkEvaluator {
    
    /**
     * Each item must carry a MeasuredData; one entry is added per item, so order and duplicates
     * are kept and an empty list gives an empty result.
     */
    public static List<MeasuredData> convert( List<BatchItem> data ) {
        ArrayList<MeasuredData> converted = new ArrayList<MeasuredData>();

        for (BatchItem batchItem : data) {
            converted.add(batchItem.getMeasuredData());
        }
        return converted;
    }

    /**
     * The list is kept by reference, not copied, so later changes to it show up in the next
     * evaluate() call.
     */
    public BenchmarkEvaluator( List<MeasuredData> data ) {
        mData = data;
    }

    private List<MeasuredData> mData;

    public static final String GROUP_EVALUATION = "evaluation";

    /**
     * This is the main method of this abstract class. It turns all MeasuredData which has been captured
     * within the pipeline into a textual representation, which can then later be further processed,
     * e.g. by accumulating data. 
     */
    public BenchmarkReport evaluate() {
        BenchmarkReport report = new BenchmarkReport();

        // first of all, go through the MeasuredData objects:
        for (MeasuredData data : mData) {

            // at first, we evaluate derived measurements using the deriveMeasurements method as defined below
            try {
                // Derived values are computed before the group is built, so fields added here
                // appear in the report; a failure is only logged and the measured fields are still
                // reported.
                deriveMeasurements(data);
            } catch (Exception e) {
                Log.e(getClass(), e);
                e.printStackTrace();
            }

            // now, we create a new group where all of these field are put together textually:
            ReportGroup g = new ReportGroup();
            g.groupName = data.name;
            // Items follow HashMap iteration order here; createView sorts them by name later.
            for (Field field : data.mValues.values()) {
                g.items.add(convert(field));
            }
            report.reportGroups.add(g);

            // The group is already in the report when it is named, and the default
            // getGroupDisplayName returns the still unset displayName, so the name stays null
            // unless a subclass overrides it.
            g.displayName = getGroupDisplayName(g, false);
        }

        // now, we add the evaluation group - which is handled by a method,
        // each subclass has to implement
        ReportGroup group = new ReportGroup();
        group.groupName = GROUP_EVALUATION;
        group.displayName = getGroupDisplayName(group, true);
        // The evaluation group always comes last, after one group per MeasuredData, and is added
        // even when the list is empty.
        group.items.addAll(evaluate(mData));
        report.reportGroups.add(group);

        return report;
    }

    /**
     * Returns the name under which the given field is shown.
     */
    protected String getDisplayName( MeasuredData.Field field) {
        return field.name;
    }

    /**
     * Names a group. This is the usual link to the internal string resource id of the specific group
     * e.g. to have a globalized and shown name
     * @param derivedGroup true for the evaluation group created by {@link #evaluate(List)}
     */
    protected String getGroupDisplayName( ReportGroup group, boolean derivedGroup ) {
        // The default keeps whatever display name the group already has.
        return group.displayName;
    }

    /**
     * Converts a Field-derived object into a harmonized, simple object,
     * representing textual information
     */
    protected ReportItem convert( MeasuredData.Field field ) {
        ReportItem item = new ReportItem( field.name, field.format, field.type, field.unit, field.pList, field.pObj);
        item.setDisplayName(getDisplayName(field));
        return item;
    }

    /**
     * Helper method to calculate average values of MeasuredData objects.
     */
    protected ReportItem getAverage( List<MeasuredData> data, String name ) {


        double sum = 0;
        int total = 0;
        DataUnit unit = DataUnit.UNSPECIFIC;
        for (MeasuredData d : data) {
            Field f = d.mValues.get(name);
            // Only single numeric fields count; list, string and boolean fields and data objects
            // without the field are skipped.
            if (f != null && f.type == DataType.SINGLE
                    && (f.format == DataFormat.DOUBLE
                        ||  f.format == DataFormat.FLOAT || f.format == DataFormat.INTEGER || f.format == DataFormat.LONG)) {
                // The unit of the last matching field wins; mixed units are not checked.
                unit = f.unit;
                sum += f.getAsNumber();
                total++;
            }
        }

        // With no matching field the average is NaN rather than a division by zero; e.g. values
        // 10, 20 and 30 give 60 / 3 = 20.0.
        double d = total == 0 ? Double.NaN : (sum / (double)total);
        ReportItem res = new ReportItem(name, DataFormat.DOUBLE, DataType.SINGLE, unit, null, d );

        return res;
    }

    /**
     * Helper method to calculate sum values of MeasuredData objects.
     */
    protected ReportItem getSum( List<MeasuredData> data, String name ) {
        return getSum( data, name, null );
    }

    /**
     * Helper method to calculate sum values of MeasuredData objects.
     *
     * @param newName name of the resulting item, or null to keep the field name
     */
    protected ReportItem getSum( List<MeasuredData> data, String name, String newName ) {


        // The field name is the lookup key, only the result item takes newName.
        double sum = 0;
        int total = 0;
        DataUnit unit = DataUnit.UNSPECIFIC;
        for (MeasuredData d : data) {
            Field f = d.mValues.get(name);
            if (f != null && f.type == DataType.SINGLE
                    && (f.format == DataFormat.DOUBLE
                    ||  f.format == DataFormat.FLOAT || f.format == DataFormat.INTEGER|| f.format == DataFormat.LONG)) {
                unit = f.unit;
                sum += f.getAsNumber();
                total++;
            }
        }

        String s = newName == null ? name : newName;
        // With no matching field the sum is 0.0, not NaN, and the unit stays UNSPECIFIC.
        ReportItem res = new ReportItem(s, DataFormat.DOUBLE, DataType.SINGLE, unit, null, sum );

        return res;
    }

    /**
     * This provides an opportunity to the implementing classes to calculate needed measurements,
     * e.g. based on other information, which was pushed into the MeasuredData object. Nothing is known about
     * the content or structure of the MeasuredData object, so we do not enforce anything here.
     * We only pass a reference and assume that the implementing sub classes know how to work with.
     */
    protected abstract void deriveMeasurements( MeasuredData data );

    /**
     * This is the place, where you specify extra statistical or cross data evaluation,
     * to create an additional report group
     */
    protected abstract List<ReportItem> evaluate( List<MeasuredData> mData );
}
