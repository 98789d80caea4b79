/*
 * Collects evaluation output as an ordered list of named groups, each holding report items, which
 * are measured fields that also carry a display name. BenchmarkEvaluator fills the groups and
 * their items, and createView turns one group into an Android view: a title above a two-column
 * table of names and values.
 */
package de.brilaro.lib.benchmark;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.lib.benchmark.MeasuredData.DataFormat;
import de.brilaro.lib.benchmark.MeasuredData.DataType;
import de.brilaro.lib.benchmark.MeasuredData.DataUnit;
import de.brilaro.lib.benchmark.MeasuredData.Field;
import de.brilaro.lib.widget.ViewHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BenchmarkReport {
	/**
	 * getReportGroups returns this list itself, so callers that add or remove groups change the
	 * report.
	 */
	protected List<ReportGroup> reportGroups = new ArrayList<BenchmarkReport.ReportGroup>();
	protected String displayName = "unkown report";
	
	public List<ReportGroup> getReportGroups() {
		return reportGroups;
	}
	
	/**
	 * Scans in insertion order, so with duplicate names the earliest group wins; returns null when
	 * no group matches.
	 */
	public ReportGroup findFirstGroupByName( String name ) {
		for (ReportGroup group : reportGroups) {
			if (group.getGroupName().equals(name))
				return group;
		}
		return null;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public static class ReportItem extends Field {

		/**
		 * pList and pObj are assigned directly rather than through Field.put, so no cast checks
		 * the value against format, and a LIST list made by the superclass is replaced by lobj.
		 * The display name starts as the internal name until setDisplayName is called.
		 */
		public ReportItem( String name, DataFormat format, DataType type, DataUnit unit, List<Object> lobj, Object obj  ) {
			super( name, format, type, unit);

            this.pList = lobj;
            this.pObj = obj;
            mDisplayName = name;
		}

        private String mDisplayName;

        public String getDisplayName() {
            return mDisplayName;
        }

        public void setDisplayName(String mDisplayName) {
            this.mDisplayName = mDisplayName;
        }
    }
	
	public static class ReportGroup {
		protected String groupName;
		protected String displayName;
		protected ArrayList<ReportItem> items = new ArrayList<ReportItem>(0);
		
		public ArrayList<ReportItem> getItems() {
			return items;
		}
		
		public String getGroupName() {
			return groupName;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		/**
		 * Compares the internal name, not the display name, and returns null if nothing matches.
		 */
		public ReportItem getByName( String name ) {
			for (ReportItem item : items) {
				if (item.name.equals(name)) {
					return item;
				}
			}
			return null;
		}
		
		
	}

    public static View createView(Context context, ReportGroup group) {



        LinearLayout ll = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setText(group.getDisplayName());
        // setTextSize already takes scaled pixels, so the value is passed without conversion.
        title.setTextSize(18);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, ViewHelper.dipToPix(context, 20), 0, 0);


        ll.addView(title);


        final int resWidth = ViewHelper.dipToPix(context, 130);

        final TableLayout tl = new TableLayout(context);

        final DecimalFormat f = new DecimalFormat("0.00");


        // Sorts group.items in place, case-insensitively by internal name, so the group keeps this
        // order after the view is built.
        Collections.sort(group.items, new Comparator<ReportItem>() {
            @Override
            public int compare(ReportItem lhs, ReportItem rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });

        int i = 0;
        for (ReportItem item : group.items) {

            TableRow tr = new TableRow(context);
            TextView fieldName = new TextView(context);
            TextView fieldValue = new TextView(context);

            // ARGB colours with alpha 0x11, so both shades are faint tints over whatever lies
            // behind the table.
            int c_black = 0x11000000;
            int c_white = 0x11FFFFFF;

            String s;

            // Only DOUBLE and FLOAT values are rounded to two decimals, for example 3.14159
            // becomes "3.14"; other formats go through getAsString, so a LONG 1500 shows as
            // "1500".
            if (item.getDataFormat() == DataFormat.DOUBLE || item.getDataFormat() == DataFormat.FLOAT) {
                s = f.format(item.getAsNumber());
            } else {
                s = item.getAsString();
            }


            fieldName.setText(item.getDisplayName());
            fieldValue.setText(s);
            fieldValue.setSingleLine(false);

            fieldValue.setGravity(Gravity.RIGHT);
            fieldName.setMinimumWidth(resWidth);

            tr.addView(fieldName);
            tr.addView(fieldValue);
            tl.addView(tr);


            // alternate row shading
            if (i % 2 == 0) {
                tr.setBackgroundColor(c_black);
            } else {
                tr.setBackgroundColor(c_white);
            }

            i++;
        }

        // The name column takes any spare width and the value column may shrink, so long values
        // wrap because single-line mode was turned off.
        tl.setColumnStretchable(0, true);
        tl.setColumnShrinkable(1, true);

        ll.addView(tl);
        return ll;
    }
}
