/*
 * Lists the session merchant's transactions and narrows them three ways: by type (sale, void or
 * refund), by one day picked from a strip covering the last 30 days, and by a case-insensitive
 * name search. onViewCreated binds the views, builds the calendar strip and a day-only date for
 * every transaction, wires all listeners and ends by showing every transaction. Each filter
 * control only sets fields such as mViewSale, mViewDate or mSearchText and then calls
 * updateHistoryView, which reloads the transactions and replaces the list adapter. initialize must
 * supply the SessionManager before the view is created. Tapping a row resolves its record ID to a
 * transaction and hands it to the SessionManager.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionManager;
import com.syvivia.mobile.android.pos.TransactionType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Also acts as the SearchView query listener, so typing in the search box drives the list through
 * onQueryTextChange.
 */
public class HistoryFragment extends Fragment
        implements
        SearchView.OnQueryTextListener
{
	//region Constants and Variables
	public enum FilterSection
	{
		ALL,
		SALE,
		VOID,
		REFUND
	}

    /**
     * SimpleDateFormat pattern: month-day-year, then a 12-hour clock with seconds and an AM/PM
     * marker.
     */
    private static String DATETIME_FORMAT = "MM-dd-yyyy hh:mm:ss a";

	/**
	 * Keys of the per-row maps built in updateHistoryView; their position in fields_data decides
	 * which row view each key fills.
	 */
	private static String TRANSACTION_ID = "id";
	private static String TRANSACTION_RECORD_ID = "record_id";
	private static String TRANSACTION_NAME = "name";
	private static String TRANSACTION_TYPE = "type";
	private static String TRANSACTION_DATETIME = "datetime";
	private static String TRANSACTION_AMOUNT = "amount";
    private static String TRANSACTION_REFUNDED_VOIDED = "refunded_voided";

    /**
     * Sentinel for "no day filter". updateHistoryView tests it by identity (!=), so only this
     * exact instance turns the day filter off, not another Date holding the same time.
     */
    private static Date NO_FILTER_DATE = new Date(0L);

    /**
     * Type filter flags: a transaction is hidden when the flag for its type is false, and all
     * three true is the All state.
     */
    private boolean mViewSale = true;
    private boolean mViewVoided = true;
    private boolean mViewRefunded = true;
    /**
     * Selected day at local midnight, or NO_FILTER_DATE.
     */
    private Date mViewDate = NO_FILTER_DATE;

    /**
     * Set by initialize; every transaction lookup and the opening of a row go through it.
     */
    private SessionManager mSessionManager;

	private String mTitle = "History";

    private LinearLayout mSearchViewContainer;
    private LinearLayout mListViewContainer;

    private SearchView  mSearchView;
    private TextView    mCancelTextView;

	private HorizontalScrollView    mCalendarScrollView;
    private GridView                mCalendarGridView;
    private ArrayList<Date>         mCalendarDateList;
    /**
     * Calendar cell button currently shown pressed as the selected day, or null when no day is
     * selected; tapping it again clears the day filter.
     */
    private Button                  mHighlightedDateButton;

	private ListView 		mListView;
    /**
     * Row data for the current list, rebuilt on every updateHistoryView call.
     */
    private List<HashMap<String, String>>   mTransactionsList;
	private SimpleAdapter 	mSimpleListAdapter;
    private ListView        mListDates;
    private ArrayAdapter<Transaction>   mAdapter;
	/**
	 * Current search query; empty means no name filter.
	 */
	private String mSearchText = "";

    /**
     * One day-only date per loaded transaction, handed together with mCalendarDateList to the
     * calendar adapter.
     */
    private ArrayList<Date> mTransactionDateList;

    private LinearLayout    mTransactionLayoutBar;
    private Button          mAllFilterButton;
    private Button          mSaleFilterButton;
    private Button          mVoidFilterButton;
    private Button          mRefundFilterButton;

    /**
     * Transaction last opened from the list; reset to null before each lookup, so a failed lookup
     * leaves nothing selected.
     */
    private Transaction mSelectedTransaction = null;

	//endregion

	//region Class
	/*------------------------------------------------------------------------------------------------------------------------------*/
	protected static String getDateTimeString(Date aDatetime)
	{
		// A new formatter on each call; the result is "Date: " followed by the pattern, in the
		// default time zone.
		DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
		return "Date: " + df.format(aDatetime);
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
	protected static String getAmountString(double aAmount)
	{
		// Dollar sign plus two decimals: 12.5 gives "$12.50" and 7 gives "$7.00".
		return String.format("$%.2f", aAmount);
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
	protected static String getTransactionTypeString(TransactionType transactionType)
	{
		// One-letter code for the type column: SALE gives "S", VOID "V", REFUND "R", and any other
		// type an empty string. Invoices bypass this and show "I".
		String dispType = "";
		switch(transactionType)
		{
			case SALE:
				dispType = "S";
				break;
			case VOID:
				dispType = "V";
				break;
			case REFUND:
				dispType = "R";
				break;
		}
		return dispType;
	}
	//endregion

	//region Initialize
	/*------------------------------------------------------------------------------------------------------------------------------*/
	public HistoryFragment() {}
    /*------------------------------------------------------------------------------------------------------------------------------*/
    public void initialize(SessionManager aSessionManager)
    {
        // Must run before onViewCreated, which calls mSessionManager without a null check.
        mSessionManager = aSessionManager;
    }
	//endregion

	//region Lifecycle Methods
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Only inflates the layout; all view binding waits for onViewCreated, when the view tree
		// exists.
		return inflater.inflate(R.layout.fragment_history, container, false);
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onViewCreated(View aView, Bundle savedInstanceState)
	{
		super.onViewCreated(aView, savedInstanceState);

        // Cleared because a newly created view has new calendar cells, and an old button reference
        // would never match one of them.
        mHighlightedDateButton = null;

		mSearchViewContainer = (LinearLayout)aView.findViewById(R.id.searchViewContainerHistory);
		mSearchView = (SearchView)aView.findViewById(R.id.searchViewHistory);
        // Keeps the field expanded instead of collapsed to an icon, and hides submit because the
        // list is filtered on every keystroke.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("Search Transactions");

        mSearchView.setOnQueryTextListener(this);
 
        mCancelTextView = (TextView)aView.findViewById(R.id.cancelTextView);

        mCalendarScrollView = (HorizontalScrollView)aView.findViewById(R.id.calendarScrollView);
        mCalendarGridView = (GridView)aView.findViewById(R.id.calendarGridView);

		mListViewContainer = (LinearLayout)aView.findViewById(R.id.listViewContainerHistory);

		mListView = (ListView)aView.findViewById(R.id.listViewHistory);
		mListView.setTextFilterEnabled(true);

        mTransactionLayoutBar = (LinearLayout) aView.findViewById(R.id.transactionSelectionBar);
        mAllFilterButton = (Button) aView.findViewById(R.id.allTransactionButton);
        mSaleFilterButton = (Button) aView.findViewById(R.id.saleTransactionButton);
        mVoidFilterButton = (Button) aView.findViewById(R.id.voidTransactionButton);
        mRefundFilterButton = (Button) aView.findViewById(R.id.refundTransactionButton);

        // Each new view starts with no day filter, matching the cleared highlight above.
        mViewDate = NO_FILTER_DATE;

        // make the search text white
        int id = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        // search_src_text is the framework's internal id of the SearchView text field, so it is
        // looked up by name; the null check covers a lookup that finds no view.
        TextView textView = (TextView) mSearchView.findViewById(id);
        if (textView != null)
        {
            textView.setTextColor(Color.WHITE);
            textView.setHintTextColor(0xff4a4545);
        }

        // Starts unfiltered; it must be set before viewAllTransactions at the end, which reads it.
        mSearchText = "";
        // The cancel label and the type filter bar are visible only while the search field has
        // focus.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    mCancelTextView.setVisibility(View.VISIBLE);
                    mTransactionLayoutBar.setVisibility(View.VISIBLE);
                }
                else {
                    mCancelTextView.setVisibility(View.GONE);
                    mTransactionLayoutBar.setVisibility(View.GONE);
                }
            }
        });

        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus fires the focus listener above, which hides the cancel label and
                // the filter bar; the query text stays as it is.
                mSearchView.clearFocus();
            }
        });

        Calendar c = Calendar.getInstance();

        mCalendarDateList = new ArrayList<>();

        /* backdate 29 days (30 items total) */
        c.add(Calendar.DATE, -29);

        /* add days starting with the earlier day */
        for (int index = 0; index < 30; index++)
        {
            // Starting 29 days back and stepping one day at a time gives 30 entries, oldest first
            // and ending today, each cut to midnight like the transaction dates.
            mCalendarDateList.add(getZeroTimeDate(c.getTime()));
            c.add(Calendar.DATE,1);
        }

        mTransactionDateList = new ArrayList<>();

        TransactionManager transactionManager = mSessionManager.getTransactionManager();
        String transactionFilter = "";
        // Demo accounts load these dates with an empty filter string, while updateHistoryView
        // always passes the merchant signature.
        if (!mSessionManager.isDemoAccount())
        {
            transactionFilter = mSessionManager.getMerchantIDSignature();
        }
        List<Transaction> transactions = transactionManager.getTransactions(transactionFilter);

        ListIterator<Transaction> transactionListIterator = transactions.listIterator();
        while (transactionListIterator.hasNext())
        {
            Transaction t = transactionListIterator.next();
            Date transactionDate = t.getDateTime();

            // The time is stripped so each entry is a plain day, like the calendar entries.
            mTransactionDateList.add(getZeroTimeDate(transactionDate));
        }

        int size = mCalendarDateList.size();
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen density converts the dp sizes below into pixels.
        HistoryFragment.this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // One 50dp column per day: for 30 days at density 2.0 the grid is 50*30*2 = 3000px wide,
        // which makes the HorizontalScrollView scroll instead of squeezing the columns.
        float width = 50 * size * metrics.density;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) width, LinearLayout.LayoutParams.WRAP_CONTENT);
        mCalendarGridView.setLayoutParams(lp);
        mCalendarGridView.setColumnWidth((int) (50 * metrics.density));
        mCalendarGridView.setHorizontalSpacing(2);
        mCalendarGridView.setStretchMode(GridView.STRETCH_SPACING);
        // The column count equals the day count, so every day sits in a single row.
        mCalendarGridView.setNumColumns(size);

        HistoryDateAdapter dateAdapter = new HistoryDateAdapter(HistoryFragment.this.getActivity(), R.layout.history_date_adapter_view, mCalendarDateList, mTransactionDateList);
        mCalendarGridView.setAdapter(dateAdapter);
        dateAdapter.notifyDataSetChanged();

        // Posted so the scroll runs after layout, once the grid's width is known; it brings the
        // right end, today, into view.
        mCalendarGridView.post(new Runnable() {
            @Override
            public void run() {
                mCalendarScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });

        mCalendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
            {
                // position indexes the same list the adapter was built from, so it maps straight
                // to the tapped cell's day.
                Date date = mCalendarDateList.get(position);

                Button b = (Button)v.findViewById(R.id.calendarHighlightButton);
                if (b != null)
                {
                    // A second tap on the selected day unpresses it and drops the day filter; the
                    // type filter and the search text stay.
                    if (mHighlightedDateButton != null && b == mHighlightedDateButton)
                    {
                        if (mHighlightedDateButton != null)
                        {
                            mHighlightedDateButton.setPressed(false);
                        }
                        mHighlightedDateButton = null;
                        mViewDate = NO_FILTER_DATE;
                        updateHistoryView();
                    }
                    else
                    {
                        // A different day: the pressed state moves from the old cell to this one
                        // and the list is filtered by its day.
                        if (mHighlightedDateButton != null)
                        {
                            mHighlightedDateButton.setPressed(false);
                        }

                        mHighlightedDateButton = b;
                        mHighlightedDateButton.setPressed(true);

                        viewDatedTransactions(date);
                    }
                }
            }

        });

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override public void onItemClick(AdapterView<?> arg0, View aSelectedItemView, int position, long arg3)
			{
				// get the record id from the selected row
                TextView idView =(TextView) aSelectedItemView.findViewById(R.id.tvID);
                // tvID is bound to the record ID key in updateHistoryView, so its text is a record
                // ID, which is then looked up through the TransactionManager.
                if (idView != null)
                {
                    // Made unfocusable before the query is reset, so that requestFocus in
                    // showListView cannot give the field focus back if the reset reaches
                    // onQueryTextChange.
                    mSearchView.setFocusable(false);

                    clearSearchView();

                    Transaction transaction = null;
                    String merchantTransactionID = idView.getText().toString();

                    mSelectedTransaction = null;

                    transaction = getTransactionByRecordID(merchantTransactionID);
                    if (transaction != null)
                    {
                        mSelectedTransaction = transaction;
                        mSessionManager.showHistoryItemFragment(mSelectedTransaction);
                    }
                }
			}
		});

        // These are touch listeners, not click listeners, so each touch event (down, move and up)
        // calls the filter method. Returning true consumes the event, so the button's own press
        // handling does not undo the pressed state that updateHistoryView sets.
        mAllFilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewAllTransactions();
                return true;
            }
        });

        mSaleFilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewSaleTransactions();
                return true;
            }
        });

        mVoidFilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewVoidedTransactions();
                return true;
            }
        });

        mRefundFilterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewRefundedTransactions();
                return true;
            }
        });

        // Shows everything, which also marks the All button and fills the list for the first time.
        viewAllTransactions();
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
    private void viewAllTransactions()
    {
        // All three flags on; the day filter and the search text are kept.
        mViewSale = true;
        mViewVoided = true;
        mViewRefunded = true;

        updateHistoryView();
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
    private void viewSaleTransactions()
    {
        // Sales only; the two single-type methods below follow the same pattern.
        mViewSale = true;
        mViewVoided = false;
        mViewRefunded = false;

        updateHistoryView();
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
    private void viewVoidedTransactions()
    {
        mViewSale = false;
        mViewVoided = true;
        mViewRefunded = false;

        updateHistoryView();
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
    private void viewRefundedTransactions()
    {
        mViewSale = false;
        mViewVoided = false;
        mViewRefunded = true;

        updateHistoryView();
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
    private void viewDatedTransactions(Date aDate)
    {
        // Normalised to midnight so it compares equal to each transaction's day in
        // updateHistoryView. This new instance is never identical to NO_FILTER_DATE, so the day
        // filter turns on.
        mViewDate = getZeroTimeDate(aDate);

        updateHistoryView();
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
    private void updateHistoryView()
    {
        // Demo accounts stop here, before the buttons are updated or an adapter is set, so their
        // list keeps its previous adapter, and on first display it has none.
        if (mSessionManager.isDemoAccount())
        {
            return;
        }
        else
        {
            // The pressed state marks the active filter: All is pressed only when all three flags
            // are on; otherwise each type button mirrors its own flag.
            if (mViewSale && mViewVoided && mViewRefunded)
            {
                mAllFilterButton.setPressed(true);
                mSaleFilterButton.setPressed(false);
                mVoidFilterButton.setPressed(false);
                mRefundFilterButton.setPressed(false);
            }
            else
            {
                mAllFilterButton.setPressed(false);
                mSaleFilterButton.setPressed(mViewSale);
                mVoidFilterButton.setPressed(mViewVoided);
                mRefundFilterButton.setPressed(mViewRefunded);
            }
        }

        TransactionManager transactionManager = mSessionManager.getTransactionManager();
        String transactionFilter = mSessionManager.getMerchantIDSignature();
        List<Transaction> transactions = transactionManager.getTransactions(transactionFilter);

        mTransactionsList=new ArrayList<>();
        ListIterator<Transaction> transactionsIterator = transactions.listIterator();
        while (transactionsIterator.hasNext())
        {
            Transaction t = transactionsIterator.next();

            // && binds tighter than ||, so each line pairs a switched-off flag with its own type.
            // For example, with only mViewSale true, a VOID matches the second line and is
            // skipped.
            if (!mViewSale && t.getType() == TransactionType.SALE ||
                !mViewVoided && t.getType() == TransactionType.VOID ||
                !mViewRefunded && t.getType() == TransactionType.REFUND)
            {
                continue;
            }

            if (mViewDate != NO_FILTER_DATE)
            {
                Date transactionDate = t.getDateTime();
                // The date is rebuilt at local midnight from its year, month and day, matching
                // mViewDate from getZeroTimeDate; a sale at 15:40 on the chosen day compares as 0
                // and is kept.
                Date testDate = new Date(transactionDate.getYear(), transactionDate.getMonth(), transactionDate.getDate());
                if (testDate.compareTo(mViewDate) != 0)
                {
                    continue;
                }
            }

            ContactInfo transactionContactInfo = t.getContactInfo();
            // With no contact info the name stays empty, which also exempts the row from the
            // search below. An empty contact name becomes "Name Unavailable" and is searched like
            // any other name.
            String name = "";
            if (transactionContactInfo != null)
            {
                name = transactionContactInfo.getName();
                if (name.isEmpty())
                {
                    name = "Name Unavailable";
                }
            }

            // Case-insensitive substring match: "jo" keeps "John Smith". Rows with an empty name
            // always pass.
            if (!mSearchText.isEmpty() && !name.isEmpty() &&!name.toLowerCase().contains(mSearchText.toLowerCase()))
            {
                continue;
            }

            HashMap<String,String> item = new HashMap<>();
            item.put(TRANSACTION_RECORD_ID, t.getRecordID());
            // Invoices show type "I" and their ID in the name column instead of the contact name.
            if (t.isInvoice())
            {
                item.put(TRANSACTION_TYPE, "I");
                item.put(TRANSACTION_NAME, t.getID());
            }
            else
            {
                item.put(TRANSACTION_TYPE, HistoryFragment.getTransactionTypeString(t.getType()));
                item.put(TRANSACTION_NAME, name);
            }
            item.put(TRANSACTION_ID, t.getRelatedID());
            item.put(TRANSACTION_DATETIME, HistoryFragment.getDateTimeString(t.getDateTime()));
            item.put(TRANSACTION_AMOUNT, HistoryFragment.getAmountString(t.getTotalAmount()));

            String sVoidedRefunded = "";
            // Only sales get a status. The voided check comes first, so a sale that is both voided
            // and refunded shows "Voided".
            if (t.getType() == TransactionType.SALE)
            {
                if (transactionManager.isVoidedTransaction(t))
                {
                    sVoidedRefunded = "Voided";
                }
                else if (transactionManager.isRefundedTransaction(t))
                {
                    sVoidedRefunded = "Refunded";
                }
            }
            item.put(TRANSACTION_REFUNDED_VOIDED, sVoidedRefunded);

            mTransactionsList.add(item);
        }

        // map keys shown in each row
        String[] fields_data = {TRANSACTION_TYPE, TRANSACTION_NAME, TRANSACTION_RECORD_ID, TRANSACTION_DATETIME, TRANSACTION_AMOUNT, TRANSACTION_REFUNDED_VOIDED};

        // views the keys are bound to
        int[] fields_view = {R.id.tvTransactionType, R.id.tvName, R.id.tvID, R.id.tvDateTime, R.id.tvAmount, R.id.tvRefundedVoided};

        // A new adapter on every call. Each row maps fields_data[i] onto fields_view[i]; for
        // example the record ID goes onto tvID, which the row click reads back.
        mSimpleListAdapter = new SimpleAdapter(HistoryFragment.this.getActivity(), mTransactionsList, R.layout.history_list_item, fields_data, fields_view);

        SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder()
        {
            @Override
            public boolean setViewValue(View view, Object data, String text)
            {
                // setViewValue runs for each bound view, and findViewById on a view returns the
                // view itself when the id matches, so this test picks out the status label.
                View childVoidedRefunded = view.findViewById(R.id.tvRefundedVoided);
                if (view.equals(childVoidedRefunded))
                {
                    TextView tvRefundedVoided = (TextView) view.findViewById(R.id.tvRefundedVoided);
                    // An empty status hides the label and returns true so the adapter sets no
                    // text. Otherwise the label is made visible again, which matters when a hidden
                    // row view is reused, and returning false lets the adapter set the text.
                    if (text.isEmpty())
                    {
                        tvRefundedVoided.setVisibility(View.GONE);
                        return true;
                    }
                    tvRefundedVoided.setVisibility(View.VISIBLE);
                }
                return false;
            }
        };
        mSimpleListAdapter.setViewBinder(viewBinder);

        mListView.setAdapter(mSimpleListAdapter);
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onResume()
	{
		super.onResume();
		// Runs each time the fragment resumes, so the action bar shows this screen's title.
		updateActionBarStates();
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
	public void updateActionBarStates()
	{
		// getActivity is null while detached, and then nothing is updated; the cast assumes the
		// host is a MainActivity.
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null)
		{
			activity.updateActionBarStates(new ActionBarStates(mTitle, false, true));
		}
	}
	//endregion

	//region Search Methods
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Every keystroke re-runs the whole filter, then keeps the list and the search field shown
		// and focused.
		updateSearchText(newText);
        showListView();

		return true;
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// Returning true marks submit as handled, since filtering already happened in
		// onQueryTextChange.
		return true;
	}
	/*------------------------------------------------------------------------------------------------------------------------------*/
	private Transaction getTransactionByRecordID(String aRecordID)
	{
		// A null result is handled by the row click handler, which then opens nothing.
		TransactionManager transactionManager = mSessionManager.getTransactionManager();
		return transactionManager.getTransactionByRecordID(aRecordID);
	}
    /*------------------------------------------------------------------------------------------------------------------------------*/
    private void updateSearchText(String aSearchText)
    {
        // Stored before the refresh, because updateHistoryView reads it.
        mSearchText = aSearchText;

        updateHistoryView();
    }
    //endregion

    /*------------------------------------------------------------------------------------------------------------------------------*/
    private void showListView()
    {
        mListViewContainer.setVisibility(View.VISIBLE);
        mSearchView.setVisibility(View.VISIBLE);

        mSearchView.requestFocus();
    }
    /*------------------------------------------------------------------------------------------------------------------------------*/
    private void clearSearchView()
    {
        // Empties the query without submitting it and drops focus, which hides the cancel label
        // and the filter bar.
        mSearchView.setQuery("", false);
        mSearchView.clearFocus();
    }
    /*------------------------------------------------------------------------------------------------------------------------------*/
    public static Date getZeroTimeDate(Date fecha) {
        // The same day truncated to midnight in the default time zone; for example, 14:35:20.123
        // becomes 00:00:00.000 of that day.
        Date res;
        Calendar calendar = Calendar.getInstance();

        calendar.setTime( fecha );
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        res = calendar.getTime();

        return res;
    }
}
