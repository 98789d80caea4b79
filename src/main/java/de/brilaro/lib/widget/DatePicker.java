/*
 * Month and year picker built from TextPicker widgets in a horizontal row. It keeps a zero-based
 * month, a year and a day as state. The constructor builds the month labels, seeds the state from
 * the current date, and lays out the month picker followed by the year picker. Picker selections
 * and the setters all go through update, which stores the values and rewrites the text of
 * whichever pickers exist.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import de.brilaro.lib.RWrapper;
import de.brilaro.lib.modview.widgets.MVW_Wheelspinner;
import de.brilaro.lib.utils.DateUtils;

import java.util.Calendar;

/**
 * A Date picker.
 */
public class DatePicker extends LinearLayout
{
    /**
     * IDs for the order array passed to init, whose sequence sets the left-to-right order of the
     * pickers.
     */
    private final static int ID_YEAR = 0;
    private final static int ID_MONTH = 1;
    private final static int ID_DAY = 2;

    /**
     * The month is kept zero-based, as Calendar gives it, and getMonth adds one.
     */
    private int m_year = 0;
    private int m_month = 0;
    private int m_day = 0;
    private TextPicker m_etDay;
    private TextPicker m_etYear;
    private TextPicker m_etMonth;
    private Context m_context;
    /**
     * One label per month, indexed by the zero-based month and used by both the month adapter and
     * update.
     */
    private String[] m_namesMonthLong;

    public DatePicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_context = context;
        // now, create a internal format
        final String[] months = new String[12];
        DateUtils dateUtils = new DateUtils(getContext());
        for (int i = 0;i<months.length;i++)
        {
            months[i] = dateUtils.getMonthString(i,0); 
        }
        m_namesMonthLong = new String[months.length];
        // j advances only for non-null, non-empty names, so the kept labels are packed at the
        // front of the array.
        for (int i = 0,j=0;i<months.length;i++)
        {
            if (months[i] != null && months[i].length()>0)
            {
                // Appends the one-based month number as two digits: index 0 gets " (01)" and index
                // 11 gets " (12)".
                m_namesMonthLong[j++] = months[i] + " ("+String.format("%02d",i+1)+")";
            }
        }



       
        // this is the default if nothing provided
        Calendar cal  = Calendar.getInstance();
        // Must run before init, because createYearAdapter centres its range on m_year and the
        // month picker starts at m_month. The pickers are still null here, so only the fields are
        // set.
        update(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Month first, then year, and since ID_DAY is not listed, no day picker is built.
        init(new int[]
        { ID_MONTH, ID_YEAR }); 
    }

    private android.widget.ListAdapter createMonthAdapter()
    {
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), RWrapper.layout.simple_spinner_item, m_namesMonthLong);
        return aa;
    }

    
    private android.widget.ListAdapter createYearAdapter()
    {
        // For m_year Y the array holds Y-10 through Y+50, 61 entries, so index 10 is Y, which init
        // selects.
        int start = m_year - 10;
        int end = m_year + 50;
        final String[] displayYears = new String[Math.abs(end - start) + 1];
        if (start < end)
        {
            for (int i = start, j = 0; i <= end; i++,j++)
            {
                displayYears[j] = i + "";
            }
        }
        else
        {
            for (int i = start, j = 0; i >= end; i++,j++)
            {
                displayYears[j] = i + "";
            }
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getContext(), RWrapper.layout.simple_spinner_item, displayYears);
        return aa;
    }

    private void init(int[] order)
    {
        this.setOrientation(LinearLayout.HORIZONTAL);
        // first controls the 10 dip left margin, so only the picker placed first gets none.
        boolean first = true;
        for (int id : order)
        {
            switch (id)
            {
            case ID_YEAR:
                if (m_etYear == null)
                {
                    m_etYear = new TextPicker(m_context);
                    final android.widget.ListAdapter yearAdapter = createYearAdapter();
                    m_etYear.setAdapter(yearAdapter);
                    m_etYear.setCurrentSelection(10);
                    LinearLayout.LayoutParams llpYear = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (!first) llpYear.leftMargin = ViewHelper.dipToPix(m_context, 10);
                    m_etYear.setOnItemSelectedListener(new MVW_Wheelspinner.OnItemClickedListener()
                    {
                        public void onSelectedItemClicked(Adapter adapter, int position)
                        {
                            // Parses the label text back as the year, so the adapter's strings
                            // must stay plain integers.
                            update(Integer.parseInt((String)yearAdapter.getItem(position)), m_month, m_day);
                        }

                        public void onItemClicked(Adapter adapter, int position)
                        {
                        }
                    });
                    addView(m_etYear, llpYear);
                    break;
                }
                // continue skips first = false when the picker already exists, so a repeated id
                // does not count as placed.
                continue;
            case ID_MONTH:
                if (m_etMonth == null)
                {
                    m_etMonth = new TextPicker(m_context);
                    m_etMonth.setAdapter(createMonthAdapter());
                    m_etMonth.setCurrentSelection(m_month);
                    LinearLayout.LayoutParams llpMonth = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weight 1 lets the month picker take the row's remaining width.
                    llpMonth.weight = 1.0f;
                    if (!first) llpMonth.leftMargin = ViewHelper.dipToPix(m_context, 10);
                    m_etMonth.setOnItemSelectedListener(new MVW_Wheelspinner.OnItemClickedListener()
                    {
                        public void onSelectedItemClicked(Adapter adapter, int position)
                        {
                            // position is used directly as the zero-based month, matching the
                            // index into m_namesMonthLong.
                            update(m_year, position, m_day);
                        }

                        public void onItemClicked(Adapter adapter, int position)
                        {
                        }
                    });
                    addView(m_etMonth, llpMonth);
                    break;
                }
                continue;
            case ID_DAY:
                if (m_etDay == null)
                {
                    m_etDay = new TextPicker(m_context);
                    int wDay = ViewHelper.dipToPix(m_context, 40);
                    m_etDay.setWidth(wDay);
                    m_etDay.setMinWidth(wDay);
                    m_etDay.setMaxWidth(wDay);
                    LinearLayout.LayoutParams llpDay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (!first) llpDay.leftMargin = ViewHelper.dipToPix(m_context, 10);
                    addView(m_etDay, llpDay);
                    break;
                }
                continue;
            }
            first = false;
        }
        // Writes the stored values into the text of the newly created pickers.
        update(m_year, m_month, m_day);
    }

    /**
     * Stores all three values and shows them in the pickers that exist. month must be a valid
     * index into m_namesMonthLong whenever the month picker exists, which setMonthIndex enforces
     * for callers.
     */
    private void update(int year, int month, int day)
    {

        m_year = year;
        m_month = month;
        m_day = day;
        
        if (m_etYear != null) m_etYear.setText(year + "");
        if (m_etMonth != null) m_etMonth.setText(m_namesMonthLong[month]);
        if (m_etDay != null) m_etDay.setText(day + "");
    }

    /**
     * gibt das Jahr zurück
     * 
     * @return das Jahr
     */
    public int getYear()
    {
        return m_year;
    }

    /**
     * Gibt den vollen Jahres-Datumsstring zurück (YYYY)
     */
    public String getYearStr()
    {
        return getYear() + "";
    }

    /**
     * gibt den monat mit führender 0 auf 2 Stellen aufgefüllt zurück
     * 
     * @return der Monat
     */
    public String getMonthStr()
    {
        // Two digits with a leading zero: month index 2 gives "03".
        return String.format("%02d", getMonth());
    }

    /**
     * Gibt den Monat zurück. Der Monat ist zwischen 1 und 12 (1=Januar 12=Dezember)
     * 
     * @return der Monat zwischen 1 und 12
     */
    public int getMonth()
    {
        // Java liefert einen Monat zwischen 0 und 11
        return m_month + 1;
    }

    public int getDay()
    {
        return m_day;
    }

    /**
     * Setzt den Monat von 0-11
     * 
     * @param m
     *            Monatswert von 0-11
     */
    public void setMonthIndex(int m)
    {
        // The valid range is 0 to 11, so 12 throws.
        if (m < 0 || m > 11) { throw new IllegalArgumentException("month must be between 0 and 11 but is " + m); }
        update(m_year, m, m_day);
    }

    /**
     * Takes a one-based month, so 3 maps to index 2, and validates it before converting.
     */
    public void setMonth(int m)
    {
        if (m < 1 || m > 12) { throw new IllegalArgumentException("month must be between 1 and 12 but is " + m); }
        
        // Java liefert Monate zwischen 0 und 11
        setMonthIndex(m-1);
    }

    /**
     * Setzt das Jahr
     * 
     * @param y
     */
    public void setYear(int y)
    {
        update(y, m_month, m_day);
    }
}
