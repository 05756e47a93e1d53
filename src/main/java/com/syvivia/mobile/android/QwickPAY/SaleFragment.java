/*
 * Runs the sale-entry screen. A line item's price is typed on an on-screen keypad, and the totals,
 * tax and item count are refreshed after each change. initialize must run before the view is
 * created, because it builds the SalesManager and the Sale that onViewCreated binds to the list.
 * The keypad listeners and the list adapter share one focus record, mFocusEditText and
 * mFocusPosition, which says which row's price field receives keypad digits and which line item
 * updatePrice writes to. The Pay button hands the sale to the SessionManager, and the options menu
 * opens a message popup whose answers come back through onButton1 and onButton2.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvivia.mobile.android.custom.swipe.SwipeLayout;
import com.syvivia.mobile.android.pos.LineItem;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.SalesManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the MessagePopupAdapter for its own popups, so the Clear List and cash-drawer dialogs
 * call back into onButton1 and onButton2 here.
 */
public class SaleFragment extends Fragment implements MessagePopupAdapter {

    private String mTitle = "Sale";
    private ActionBarStates	mSavedActionBarStates = null;

	private Sale              mSale;

	private SalesManager      mSalesManager;
	private SessionManager    mSessionManager;

	private ListView          mSaleListView;
	private SaleAdapter       mSaleAdapter;

	private TextView          mItemCountTextView;
	private TextView          mItemCountTextTextView;
	private TextView          mTotalTextView;
	private TextView          mTaxRateTextView;
	private TextView          mTaxAmountTextView;

	private EditText          mEditTextSaleItem;

    /**
     * Holds the latest shopping popup so that its Close button can dismiss it; each call to
     * showShoppingPopupWindows replaces it with a new window.
     */
    private PopupWindow	      mShoppingWindow;

    /**
     * The price field that keypad presses edit, and the index of its line item in the sale; -1 and
     * null mean no row is targeted, and in that case the keypad listeners, getPrice and
     * updatePrice do nothing.
     */
    private EditText          mFocusEditText;
    private int               mFocusPosition;

    public void clearFocus() {
        if (mFocusEditText != null)
            mFocusEditText.clearFocus();
    }

    /**
     * Puts focus back in the targeted price field and moves the cursor to the end, because list
     * refreshes rebind the rows.
     */
    public void updateFocus() {
        if (mFocusEditText != null) {
            mFocusEditText.requestFocus();
            mFocusEditText.setSelection(mFocusEditText.getText().length());
        }
    }

    /**
     * Rebinds the list to the sale's current line items and then restores focus to the targeted
     * price field.
     */
    public void updateListView() {
        if (mSaleAdapter != null) {
            mSaleAdapter.updateView();
            updateFocus();
        }
    }

    /**
     * Counts only lines whose unit price is above zero, so the blank $0.00 row used for entry is
     * not counted; for example, prices of 5.00, 2.50 and 0.00 show "2 Items", while a count of 0
     * or 1 shows "Item".
     */
    public void updateItemCount() {
        long count = 0;

        // Walks the list's row count but reads each price from the sale, so the adapter must
        // already reflect the sale's current lines.
        for (int i = 0; i < mSaleListView.getCount(); i++) {
            LineItem item = mSale.getLineItems().get(i);
            if (item.getUnitPrice().doubleValue() > 0) {
                count++;
            }
        }

        if (mItemCountTextView != null) {
            mItemCountTextView.setText(String.format("%d", count));
        }
        if (mItemCountTextTextView != null) {
            mItemCountTextTextView.setText(count < 2 ? "Item" : "Items");
        }
    }

    /**
     * Refreshes every derived label from the Sale: item count, total, tax rate and tax amount,
     * each shown with two decimals except the rate.
     */
    public void updateCalculatedViews() {
        updateItemCount();
        if (mTotalTextView != null) {
            mTotalTextView.setText("$" + String.format("%.2f", mSale.getTotal()));
        }
        if (mTaxRateTextView != null) {
            // The Sale keeps the rate as a fraction, so it is scaled back to a percentage for
            // display; a rate of 0.0825 shows as "Tax (8.250%)".
            String s = "Tax (" + formatTaxRate(mSale.getTaxRate().doubleValue() * 100) + "%)";
            mTaxRateTextView.setText(s);
        }
        if (mTaxAmountTextView != null) {
            mTaxAmountTextView.setText("$" + String.format("%.2f", mSale.getTaxAmount()));
        }

        updateFocus();
    }

    /**
     * Returns 0.0 when no row is targeted (a negative position) or when the slot holds null.
     */
    public double getPrice(int position) {
        if (position >= 0) {
            LineItem item = mSale.getLineItems().get(position);
            if (item != null) {
                return item.getUnitPrice().doubleValue();
            }
        }

        return 0.0;
    }

    /**
     * Writes the price into the line item at that position and recalculates the labels; a negative
     * position, meaning no focused row, is ignored.
     */
    public void updatePrice(int position, BigDecimal price) {
        if (position < 0)
            return;

        LineItem item = mSale.getLineItems().get(position);
        if (item != null) {
            item.setUnitPrice(price);
            updateCalculatedViews();
        }
    }


    /**
     * Shows a full-screen popup of sample products; each product button adds its item to the
     * current sale and then refreshes the list and the totals.
     */
    public void showShoppingPopupWindows() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View popupView = inflater.inflate(R.layout.fragment_shopping, null);

        // MATCH_PARENT on both axes makes the popup cover the whole window, and it is centred over
        // this fragment's view below.
        mShoppingWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Button buttonProduct1 = (Button) popupView.findViewById(R.id.buttonProduct1);
        buttonProduct1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SalesManager.addSampleProduct1(mSale);
                updateListView();
                updateCalculatedViews();
            }
        });

        Button buttonProduct2 = (Button) popupView.findViewById(R.id.buttonProduct2);
        buttonProduct2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SalesManager.addSampleProduct2(mSale);
                updateListView();
                updateCalculatedViews();
            }
        });

        Button buttonProduct3 = (Button) popupView.findViewById(R.id.buttonProduct3);
        buttonProduct3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SalesManager.addSampleProduct3(mSale);
                updateListView();
                updateCalculatedViews();
            }
        });

        Button buttonClose = (Button) popupView.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mShoppingWindow.dismiss();
            }
        });


        mShoppingWindow.showAtLocation(this.getView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Must be called before the view is created; otherwise mSale is still null and onViewCreated
     * wires up neither the list nor the keypad.
     */
    public void initialize(SessionManager sessionManager) {
		mSessionManager  = sessionManager;
		mSalesManager    = new SalesManager();

        // The settings store the tax rate as a percentage, so it is divided by 100; 8.25 becomes
        // 0.0825 before it is passed to the SalesManager.
        double tax = mSessionManager.getApplicationSettings().mTaxRate / 100.0;
        mSalesManager.setTaxRate(tax);
        mSale = mSalesManager.createSale();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_sale, container, false);

	    return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setHasOptionsMenu(true);
	}
	
	/**
	 * Binds the list and the labels, wires the keypad, Plus and Pay buttons, makes sure at least
	 * one line exists and then draws the first totals.
	 */
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The soft keyboard is hidden because prices are typed on the fragment's own keypad
		// buttons.
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		
	    if (mSale != null) {
	    	mSaleAdapter = new SaleAdapter(mSale);
	    	mSaleListView = (ListView) view.findViewById(R.id.listViewSale);
	    	mSaleListView.setAdapter(mSaleAdapter);
	    	mItemCountTextView = (TextView) view.findViewById(R.id.textViewSaleItemCount);
            mItemCountTextTextView = (TextView) view.findViewById(R.id.textViewSaleItemCountText);
	    	mTotalTextView = (TextView) view.findViewById(R.id.textViewSaleTotal);
            mTaxRateTextView = (TextView) view.findViewById(R.id.textViewSaleTaxRate);
	    	mTaxAmountTextView = (TextView) view.findViewById(R.id.textViewSaleTaxAmount);

            // Shifts the focused price one digit left and adds the pressed digit as the new last
            // cent, like a cash register; with "$1.23", pressing 4 gives 1.23 × 10 + 4 / 100 =
            // 12.34, shown as "$12.34".
            final View.OnClickListener numericListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BigDecimal dAdditionalPrice = BigDecimal.ZERO;
                    if (v instanceof Button) {
                        Button b = (Button) v;
                        String txt = (String)b.getText();
                        try {
                            dAdditionalPrice = new BigDecimal(txt);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (mFocusEditText != null) {
                        Editable Edit = mFocusEditText.getText();
                        BigDecimal dNewPrice = BigDecimal.ZERO;
                        if (Edit != null) {
                            // The leading dollar sign is stripped so the rest parses as a
                            // BigDecimal; the field's own formatting always writes "$" plus two
                            // decimals.
                            String oldPriceStr = Edit.toString().replace("$", "");
                            BigDecimal dPrice = new BigDecimal(oldPriceStr);
                            // Dividing by TEN twice always ends exactly, so BigDecimal.divide
                            // without a rounding mode does not throw here.
                            dPrice = dPrice.multiply(BigDecimal.TEN);
                            dNewPrice = dPrice.add(dAdditionalPrice.divide(BigDecimal.TEN).divide(BigDecimal.TEN));
                        }

                        String newPriceStr = "$" + String.format(Locale.US, "%.2f", dNewPrice);
                        mFocusEditText.setText(newPriceStr);
                        Selection.setSelection(mFocusEditText.getText(), mFocusEditText.length());

                        updatePrice(mFocusPosition, dNewPrice);
                    }
                }
            };

            // Appends two zeros by multiplying by 100; "$1.23" becomes "$123.00".
            final View.OnClickListener num00Listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFocusEditText != null) {
                        Editable Edit = mFocusEditText.getText();
                        BigDecimal dNewPrice = BigDecimal.ZERO;
                        if (Edit != null) {
                            String oldPriceStr = Edit.toString().replace("$", "");

                            BigDecimal dPrice = new BigDecimal(oldPriceStr);
                            dPrice = dPrice.multiply(BigDecimal.TEN);
                            dNewPrice = dPrice.multiply(BigDecimal.TEN);
                        }

                        String newPriceStr = "$" + String.format(Locale.US, "%.2f", dNewPrice);
                        mFocusEditText.setText(newPriceStr);
                        Selection.setSelection(mFocusEditText.getText(), mFocusEditText.length());

                        updatePrice(mFocusPosition, dNewPrice);
                    }
                }
            };

            // Drops the last digit: "$12.34" becomes 12.34 × 10 = 123.4, which is floored to 123
            // and divided by 100 to give 1.23.
            final View.OnClickListener numBackspaceListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFocusEditText != null) {
                        Editable Edit = mFocusEditText.getText();
                        double dNewPrice = 0.0;
                        if (Edit != null) {
                            // substring(1) skips the leading "$" that every formatted price
                            // carries.
                            double dValue = Double.parseDouble(Edit.toString().substring(1));
                            dNewPrice = Math.floor(dValue * 10) / 100.0;
                        }

                        String newPriceStr = "$" + String.format(Locale.US, "%.2f", dNewPrice);
                        mFocusEditText.setText(newPriceStr);
                        Selection.setSelection(mFocusEditText.getText(), mFocusEditText.length());

                        updatePrice(mFocusPosition, BigDecimal.valueOf(dNewPrice));
                    }
                }
            };

            ((Button) view.findViewById(R.id.buttonNum1)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum2)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum3)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum4)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum5)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum6)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum7)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum8)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum9)).setOnClickListener(numericListener);;
            ((Button) view.findViewById(R.id.buttonNum0)).setOnClickListener(numericListener);;

            ((Button) view.findViewById(R.id.buttonNum00)).setOnClickListener(num00Listener);;

            ((Button) view.findViewById(R.id.buttonBackspace)).setOnClickListener(numBackspaceListener);;

            // The Plus button exists only when line-item tally is enabled in the settings;
            // otherwise it is removed from the layout with GONE.
            Button buttonPlus = (Button) view.findViewById(R.id.buttonPlus);
            if (mSessionManager.getApplicationSettings().mLineItemTally) {
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<LineItem> items = mSale.getLineItems();
                        int count = items.size();
                        LineItem item = null;
                        if (count > 0) {
                            item = items.get(count - 1);
                            // A trailing $0.00 line is already an empty entry row, so pressing
                            // Plus again adds nothing until that row has a price.
                            if (item != null && item.getUnitPrice().doubleValue() == 0.0) {
                                return; // Don't add another line of $0.00, just return
                            }
                        }

                        SalesManager.addMiscCashLineItem(mSale);
                        // Clearing the focus record lets getView target the newly added last row
                        // as it rebinds.
                        mSaleAdapter.resetFocus();
                        updateListView();

                        // Scrolls to the new last row so that the row taking keypad input is
                        // visible.
                        mSaleListView.smoothScrollToPosition(mSaleListView.getCount() - 1);

                        updateCalculatedViews();
                    }
                });
            } else {
                buttonPlus.setVisibility(View.GONE);
            }
	    	
	    	// Pay is ignored while the total is exactly zero; otherwise any trailing $0.00 entry
	    	// row is removed first, so only priced lines reach the payment screen.
	    	Button buttonPay = (Button) view.findViewById(R.id.buttonPay);
	    	buttonPay.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View view) {
	    			// compareTo is used instead of equals, so 0, 0.0 and 0.00 all count as zero
	    			// regardless of BigDecimal scale.
	    			if (mSale.getTotal().compareTo(new BigDecimal("0.00")) == 0) {
	    				return;
	    			}
                    ArrayList<LineItem> items = mSale.getLineItems();
                    int count = items.size();
                    LineItem item = null;
                    if (count > 0) {
                        item = items.get(count - 1);
                        if (item != null && item.getUnitPrice().doubleValue() == 0.0) {
                            mSale.removeLineItem(item);
                            mSaleAdapter.notifyDataSetChanged();
                            updateCalculatedViews();
                        }
                    }

                    // The SessionManager receives the sale and then switches to the payment
                    // screen; this order matters if that screen reads the sale from the session.
                    mSessionManager.setSale(mSale);
                    mSessionManager.showPaymentFragment();
	    		}
	    	});


            // Seeds one blank cash line when the sale is empty, so there is always a row for the
            // keypad to edit.
            if ((int)mSale.getItemCount() <= 0) {
                SalesManager.addMiscCashLineItem(mSale);
            }

            // Focus is reset before the refresh so that getView picks the last row as the keypad
            // target.
            mSaleAdapter.resetFocus();
            mSaleListView.smoothScrollToPosition(mSaleListView.getCount() - 1);

            updateListView();
	    	updateCalculatedViews();
	    }
	}

    /**
     * Records the activity's current action bar state as soon as the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActionBarStates();
    }

    /**
     * Sets the action bar state before detaching, while getActivity() still returns the activity.
     */
    @Override
    public void onDetach() {
        restoreActionBarStates();
        super.onDetach();
    }

    private void resumeSale() {

    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarStates();
    }

    /**
     * Applies this fragment's title to the activity's action bar each time it resumes; nothing is
     * done when the fragment has no activity.
     */
    public void updateActionBarStates() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            ActionBarStates states = new ActionBarStates(mTitle, false, true);
            activity.updateActionBarStates(states);
        }
    }

    /**
     * Keeps whatever action bar state the activity reports; it needs an attached activity, or
     * nothing is recorded.
     */
    public void saveActionBarStates() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    /**
     * Builds a new state with this fragment's title, stores it in mSavedActionBarStates and
     * applies it to the activity.
     */
    public void restoreActionBarStates() {

        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            mSavedActionBarStates = new ActionBarStates(mTitle, false, true);
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Inner adapter that shows one row per line item of the sale; it reads and writes the outer
     * fragment's focus record and list view directly.
     */
    public class SaleAdapter extends BaseAdapter {

    	private Sale mSale;
        /**
         * The inflater is fetched while the adapter is constructed, so the adapter must be created
         * while the fragment is attached to an activity.
         */
        private LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	public SaleAdapter(Sale sale) {
    		mSale = sale;
    		resetFocus();
    	}

        /**
         * Clears the keypad target; the next getView of the last row then claims it again.
         */
        public void resetFocus() {
            mFocusEditText = null;
            mFocusPosition = -1;
        }

    	/**
    	 * Hides the soft keyboard only when some view in the activity holds focus, since the
    	 * window token comes from that view.
    	 */
    	public void hideKeyboard() {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // get the focused view
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
    	}

    	public void updateView() {
    		notifyDataSetChanged();
        }

		@Override
		public int getCount() {
			// Returns 0 for a null sale so the list shows no rows rather than failing.
			return (mSale != null ? mSale.getLineItems().size() : 0);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

        /**
         * Row 0 is disabled only while the list has fewer than two rows; a lone entry row cannot
         * be selected, but every row can be once two or more exist.
         */
        @Override
        public boolean isEnabled(int position) {
            return (position != 0 || mSaleListView.getCount() >= 2);
        }

		/**
		 * Binds a row on each call: it sets the swipe state, the name, the delete handlers and the
		 * formatted price, and it decides whether this row's price field is the keypad target.
		 */
		@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            // Called for every bound row so that a recycled or refocused EditText does not bring
            // up the soft keyboard.
            hideKeyboard();
			if (convertView == null) {
                view = mInflater.inflate(R.layout.sale_item, null);
            } else {
                view = convertView;
            }

            SwipeLayout swipeLayout = (SwipeLayout) view;
            if (swipeLayout != null) {
                long saleListSize = 0;
                if (mSale != null)
                    saleListSize = mSale.getItemCount();

                // Swiping is disabled for the last item and when fewer than two items exist
                boolean fLastItem = (saleListSize >= 2) && (position == saleListSize - 1);
                // With 3 items, rows 0 and 1 can be swiped and row 2 cannot; with 1 item nothing
                // can be swiped, so the entry row can never be swiped open.
                swipeLayout.setSwipeEnabled(!fLastItem && (saleListSize >= 2));

                swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
                    @Override
                    public void onStartOpen(SwipeLayout layout) {
                    }

                    @Override
                    public void onOpen(SwipeLayout layout) {
                    }

                    @Override
                    public void onStartClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onClose(SwipeLayout layout) {
                    }

                    @Override
                    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    }

                    @Override
                    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    }
                });

                // Recycled rows are closed so a swipe left open on an earlier item does not show
                // on the item now bound to the view.
                swipeLayout.close();
            }
			
	  		// position indexes the sale's line items directly, so it must be below getCount(),
	  		// which is their size.
	  		LineItem lineItem = mSale.getLineItems().get(position);

	  		TextView textViewSaleItem = (TextView) view.findViewById(R.id.textViewSaleItem);
	  		if (textViewSaleItem != null) {
	  			textViewSaleItem.setText(lineItem.getName());
	  		}

	  		TextView deleteTextView = (TextView) view.findViewById(R.id.deleteTextView);
	  		if (deleteTextView != null) {
	  			// The LineItem is stored in the view's tag so the click removes the item bound at
	  			// click time, even after the row view is recycled.
	  			deleteTextView.setTag(lineItem);
	  			deleteTextView.setOnClickListener(new View.OnClickListener() {
	  				public void onClick(View view) {
	  					LineItem lineItem = (LineItem)view.getTag();
	  					// Deletion is refused when only one row remains, which keeps at least one
	  					// line in the sale.
	  					if (lineItem != null && mSaleListView.getCount() > 1) {
                            mSale.removeLineItem(lineItem);
				    		mSaleAdapter.notifyDataSetChanged();
                            mSaleAdapter.resetFocus();
                            mSaleListView.smoothScrollToPosition(mSaleListView.getCount() - 1);
				    		updateCalculatedViews();
	  					}
	  				}
	  			});
	  		}
            // The right swipe panel deletes the line in the same way as the delete text: tag
            // lookup, the one-row guard, refresh, focus reset and scrolling to the end.
            LinearLayout rightPanelLayout = (LinearLayout)view.findViewById(R.id.rightPanel);
            if (rightPanelLayout != null) {
                rightPanelLayout.setTag(lineItem);
                rightPanelLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        LineItem lineItem = (LineItem)view.getTag();
                        if (lineItem != null && mSaleListView.getCount() > 1) {
                            mSale.removeLineItem(lineItem);
                            mSaleAdapter.notifyDataSetChanged();
                            mSaleAdapter.resetFocus();
                            mSaleListView.smoothScrollToPosition(mSaleListView.getCount() - 1);
                            updateCalculatedViews();
                        }
                    }
                });
            }

            mEditTextSaleItem = (EditText) view.findViewById(R.id.editTextSaleItemPrice);
            mEditTextSaleItem.setBackgroundColor(getResources().getColor(R.color.transparent));

            InputFilter[] filterArray = new InputFilter[1];
            // Limits the price text to 16 characters.
            filterArray[0] = new InputFilter.LengthFilter(16);
            mEditTextSaleItem.setFilters(filterArray);

	  		if (mEditTextSaleItem != null) {
                // Taps make the tapped price field the keypad target and remember its row
                // position, so later keypad presses edit that item.
                mEditTextSaleItem.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The touch is passed on to the EditText itself so it still takes focus,
                        // then the soft keyboard is hidden because the keypad does the typing.
                        v.onTouchEvent(event);

                        hideKeyboard();

                        ((EditText) v).setSelection(((EditText) v).getText().length());

                        if (v instanceof EditText) {
                            mFocusEditText = (EditText)v;
                            mFocusPosition = position;
                        }
                        // Returning true consumes the touch, so no other listener receives it.
                        return true;
                    }
                });
	  			
	  			// Tints the field's background dark while it has focus and transparent otherwise,
	  			// and moves the cursor to the end on focus.
	  			mEditTextSaleItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	  		        @Override
	  		        public void onFocusChange(View v, boolean hasFocus) {
                        if (v instanceof EditText) {
                            if (hasFocus) {

                                int position = ((EditText) v).getText().length();

                                ((EditText) v).setSelection(position);
                                v.getBackground().setColorFilter(getResources().getColor(R.color.background_material_dark), PorterDuff.Mode.SRC_IN);

                            } else {
                                v.getBackground().setColorFilter(getResources().getColor(R.color.transparent), PorterDuff.Mode.SRC_IN);
                            }
                        }

	  		        }
                });

                // Prices are shown with Locale.US so the decimal point is always "."; the keypad
                // listeners parse the text back with BigDecimal and parseDouble, which expect that
                // format.
                Double value = lineItem.getUnitPrice().doubleValue();
	  			mEditTextSaleItem.setText("$" + String.format(Locale.US, "%.2f", value));
                // If no row is targeted yet, the last line item becomes the keypad target, so new
                // entry rows receive input without a tap.
                if (    mFocusEditText == null &&
                        position == mSale.getLineItems().size() - 1) {
                    mFocusEditText = mEditTextSaleItem;
                    mFocusPosition = position;
                }

                // Only the targeted row requests focus, which keeps the keypad target and the
                // visibly focused field on the same row.
                if (position == mFocusPosition && mFocusEditText != null) {
                    mFocusEditText.requestFocus();
                    mFocusEditText.setSelection(mFocusEditText.getText().length());
                }

	  		}
            return view;
        }

    }
	
	/**
	 * The tax rate is already a percentage here and is shown with three decimals.
	 */
	private String formatTaxRate(double taxRate) {
		return String.format("%.3f", taxRate);
	}
	
	private String formatTipValue(double tipValue) {
		return String.format("%.2f", tipValue);
	}

	private String formatAmountValue(double amount) {
		return String.format("%.2f", amount);
	}

    /**
     * Clears the menu before inflating, so only this fragment's items are shown.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.clear();

        inflater.inflate(R.menu.clear_list_sale, menu);
    }

	/**
	 * Handles the two menu actions: the drawer action returns false after the break, while the
	 * clear-list action returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    switch (item.getItemId()) {
            case R.id.action_open_drawer:

			    // The message popup is shown only when openCashDrawer returns false.
			    if (!mSessionManager.getReceiptManager().openCashDrawer()) {
                    String _title = String.valueOf(this.getResources().getString(R.string.missing_printer_open_cash_drawer_title));
                    String _message = String.valueOf(this.getResources().getString(R.string.missing_printer_open_cash_drawer_message));
                    String _button2Name = String.valueOf(this.getResources().getString(R.string.okay_text));
                    // The empty first button name goes with an "okay" second button, so OK on this
                    // message ends in onButton2.
                    String _button1Name = "";

                    mSessionManager.showMessagePopupFragment(0, _title, _message, _button1Name, _button2Name, this);
			    }

                break;

            case R.id.action_clear_list:
                // open dialog message window
            	String _title = String.valueOf(this.getResources().getString(R.string.clear_all_items_title));
            	String _message = String.valueOf(this.getResources().getString(R.string.clear_all_items_message));
            	String _button1Name = String.valueOf(this.getResources().getString(R.string.clear_button_text));
                String _button2Name = String.valueOf(this.getResources().getString(R.string.cancel_button_text));

                // The popup's answer comes back through onButton1 for Clear and onButton2 for
                // Cancel, because this fragment is passed in as the adapter.
                mSessionManager.showMessagePopupFragment(0, _title, _message, _button1Name, _button2Name, this);
                return true;
	    }
	    return(false);
	}

    /**
     * Handles the popup's first button: it pops the back stack, then replaces every line with a
     * single blank cash line so there is still a row to type into.
     */
    @Override
    public void onButton1() {
        // Clear List button pressed
        getFragmentManager().popBackStack();

        // Only acts when the list has rows; clearing is followed by a focus reset so getView
        // targets the fresh blank line.
        if (mSaleAdapter.getCount() > 0) {
        	mSale.clearLineItems();
        	SalesManager.addMiscCashLineItem(mSale);
            mSaleAdapter.resetFocus();
        	mSaleAdapter.notifyDataSetChanged();
        	updateCalculatedViews();
        }
    }

    /**
     * Handles the popup's second button: it pops the back stack and applies this fragment's action
     * bar state again.
     */
    @Override
    public void onButton2() {
        getFragmentManager().popBackStack();

        restoreActionBarStates();
    }
}
