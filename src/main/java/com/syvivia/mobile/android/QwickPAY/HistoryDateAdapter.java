/*
 * Shows a list of calendar dates as rows with weekday, month and day of month. A row is drawn in a
 * highlight color when its date equals any date in a separate transaction list. The ArrayAdapter
 * holds the calendar list, so the row count and the position used in getView refer to the same
 * list. Dates are compared with compareTo, so only dates equal to the millisecond count as a
 * match.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.Locale;

public class HistoryDateAdapter extends ArrayAdapter<Date>
{
    private ArrayList<Date> mCalendarDateList;
    private ArrayList<Date> mTransactionDateList;

    public HistoryDateAdapter(Context context, int resource,
                              ArrayList<Date> calendarDateList,
                              ArrayList<Date> transactionDateList)
    {
        super(context, resource, calendarDateList);

        mCalendarDateList=calendarDateList;
        mTransactionDateList=transactionDateList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;
        boolean bFound;
        int foregroundColor;

        rowView=convertView;

        // A recycled row is reused; a new one is inflated without attaching it, because the list
        // adds it itself.
        if (rowView == null)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            rowView = layoutInflater.inflate(R.layout.history_date_adapter_view, parent, false);
        }

        TextView textViewDayOfMonth = (TextView) rowView.findViewById(R.id.dayOfMonthTextView);
        TextView textViewDayOfWeek = (TextView) rowView.findViewById(R.id.dayOfWeekTextView);
        TextView textViewMonth = (TextView) rowView.findViewById(R.id.monthTextView);

        Date myCalendarObject=mCalendarDateList.get(position);

        // Locale.US keeps the names in English, such as "Mon" and "Jan", whatever the device
        // locale is.
        SimpleDateFormat simpleDateFormatDayOfWeek=new SimpleDateFormat("EEE", Locale.US);
        String dayOfWeek=simpleDateFormatDayOfWeek.format(myCalendarObject);

        SimpleDateFormat simpleDateFormatMonth=new SimpleDateFormat("MMM", Locale.US);
        String month=simpleDateFormatMonth.format(myCalendarObject);

        // "dd" pads the day to two digits, so the 5th shows as "05".
        SimpleDateFormat simpleDateFormatDays=new SimpleDateFormat("dd", Locale.US);
        String days=simpleDateFormatDays.format(myCalendarObject);

        bFound=false;
        // A linear scan that stops at the first equal date, so each row costs time in proportion
        // to the transaction list's length.
        ListIterator<Date> transactionDateListIterator = mTransactionDateList.listIterator();
        while (transactionDateListIterator.hasNext())
        {
            Date transactionObject = transactionDateListIterator.next();
            int compareResult = myCalendarObject.compareTo(transactionObject);

            bFound = (compareResult == 0);
            if(bFound)
                break;
        }

        // Opaque highlight color on a match, opaque black otherwise.
        foregroundColor=(bFound)?(0xffcc3333):(0xff000000);

        textViewDayOfWeek.setText(dayOfWeek);
        textViewMonth.setText(month);
        textViewDayOfMonth.setText(days);
        // All three views get their color on every call, so a recycled row never keeps the
        // previous row's highlight.
        textViewDayOfMonth.setTextColor(foregroundColor);
        textViewDayOfWeek.setTextColor(foregroundColor);
        textViewMonth.setTextColor(foregroundColor);

        return rowView;

    }


}
