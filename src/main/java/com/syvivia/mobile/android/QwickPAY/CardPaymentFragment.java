/*
 * Shows the card payment screen for the session's current sale and sends it on to processing when
 * the user submits. The screen shows item count, amount, tax, card brand, masked card number,
 * holder name, a risk-score colour, tip buttons, and contact and transaction details buttons.
 * initialize must run before the view exists, because setupInstance reads the sale, transaction,
 * payment info and tip settings it copies from the SessionManager, then binds the views, fills
 * them and wires the listeners. Every tip change goes through selectTip or the custom tip watcher
 * into updateTip, which writes the new tip to mSale and mTransaction, and then into updateView.
 * Submit checks demo mode, the transaction score and the CVV length, then starts processing or
 * opens a popup whose buttons come back through onButton1 or onButton2.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvivia.mobile.android.pos.CardPaymentBrand;
import com.syvivia.mobile.android.pos.ContactInfo;
import com.syvivia.mobile.android.pos.PaymentInfo;
import com.syvivia.mobile.android.pos.PaymentInfoHelper;
import com.syvivia.mobile.android.pos.PaymentMethod;
import com.syvivia.mobile.android.pos.Sale;
import com.syvivia.mobile.android.pos.Transaction;
import com.syvivia.mobile.android.pos.TransactionInfo;

import java.math.BigDecimal;

/**
 * Implements the callback interfaces so the contact, transaction details, message and options
 * popups opened through mSessionManager can report back through the overridden methods below.
 */
public class CardPaymentFragment extends Fragment  implements AddContactAdapter, TransactionDetailsAdapter, MessagePopupAdapter, MessageAdapter, OptionsPopupAdapter {
    private SessionManager mSessionManager;

    /**
     * Request code sent with the contacts permission request in updateContactInfo.
     */
    private static int CONTACT_PERMISSION_REQUEST = 2101;
    private static final int PERMISSION_REQUEST_CODE = 1;

    public enum TipSection {
        TIP1, TIP2, TIP3, NO_TIP, CUSTOM_BUTTON, CUSTOM_AMOUNT, CUSTOM_PERCENTAGE
    };

    private TextView mTotalAmountTextView;
    private TextView mCardPANTextView;
    private TextView mCardNameTextView;
    private TextView mTipLabelTextView;
    private TextView mItemCountTextView;
    private TextView mItemCountTextTextView;
    private TextView mTransactionDetailsTextView;
    private TextView mContactTextView;

    private EditText mAmountEditText;
    private EditText mTaxEditText;
    private EditText mTipEditText;
    private EditText mCustomTipEditText;

    private Button mCustomTipButton;
    private Button mNoTipButton;
    private Button mTip1Button;
    private Button mTip2Button;
    private Button mTip3Button;
    private Button mCustomTipAmountButton;
    private Button mCustomTipPercentageButton;
    private Button mSubmitButton;
    private Button mTransactionDetailsButton;
    private Button mContactButton;

    private ImageView mCardBrandImageView;
    private ImageView mChipOnCardImageView;
    private ImageView mContactlessImageView;

    private LinearLayout mTipSelectionsContainer;
    private LinearLayout mCustomTipContainer;
    private LinearLayout mPaymentInfoLayout;

    private EditText mFocusEditText;
    private int mFocusPosition;

    private Sale mSale;
    private Transaction mTransaction;
    private PaymentInfo mPaymentInfo;
    /**
     * Tip settings copied in initialize; mTipType says whether the three preset values are amounts
     * or percentages.
     */
    private boolean mPromptTip;
    private int mTipType;
    /**
     * Current selection, one of the ApplicationSettings TIP_SELECTION constants; selectTip reads
     * it as the previous selection before replacing it.
     */
    private int mTipSelection;
    /**
     * Custom mode, amount or percentage, that the custom tip button opens; it changes when the
     * user taps the amount or percentage button.
     */
    private int mCustomTipType;
    /**
     * Last custom tip value, in dollars or percent depending on the custom mode; the custom text
     * field is always rewritten from it in updateTip.
     */
    private double mCustomTipValue;
    private double mTipSelection1;
    private double mTipSelection2;
    private double mTipSelection3;
    private boolean mPromptToSaveContact;

    private PopupWindow mUnavailablePopup;

    private ActionBarStates mSavedActionBarStates = null;

    /**
     * Set at the end of setupInstance so a later onViewCreated does not bind and wire the views
     * again.
     */
    private boolean mStarted = false;
    /**
     * Set by updateContactInfo; it decides whether the contact screen opens on its own and is
     * passed to that screen.
     */
    private boolean mContactFound = false;

    /**
     * Time of the last accepted submit tap, on the elapsedRealtime clock, so wall-clock changes do
     * not affect it; taps less than CLICK_DEBOUNCE_TIME (1000 ms) later are dropped.
     */
    private long mLastClickTime = 0;
    private static long CLICK_DEBOUNCE_TIME = 1000;
    private String mTitle = "Card Payment";

    private int apiLevel;

    public CardPaymentFragment() {

    }

    /**
     * Popup callback that only removes the top back stack entry.
     */
    @Override
    public void onButton() {
        getFragmentManager().popBackStack();
    }

    /**
     * Must be called before the view is created. With a null sessionManager every field keeps its
     * default, mPromptTip stays false and setupInstance fills no views.
     */
    public void initialize(SessionManager sessionManager, String titleText) {
        mSessionManager = sessionManager;
        mTitle = titleText;

        if (mSessionManager != null) {
            mSale = new Sale(mSessionManager.getSale());
            mTransaction = mSessionManager.getTransaction();
            mPaymentInfo = mTransaction.getPaymentInfo();
            ApplicationSettings applicationSettings = mSessionManager.getApplicationSettings();
            mPromptTip = applicationSettings.mTipPrompt;
            mPromptToSaveContact = applicationSettings.mSaveContactPrompt;
            mTipType = applicationSettings.mTipType;
            mTipSelection = applicationSettings.mTipSelection;
            mTipSelection1 = applicationSettings.mTip[0];
            mTipSelection2 = applicationSettings.mTip[1];
            mTipSelection3 = applicationSettings.mTip[2];
            // A saved custom selection keeps its own mode; otherwise the custom button opens in
            // the preset tip type, for example TIP1 with TIP_TYPE_PERCENTAGE gives custom
            // percentage. If neither branch matches, mCustomTipType keeps its earlier value.
            if (mTipSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT || mTipSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE) {
                mCustomTipType = mTipSelection;
            } else if (mTipType == ApplicationSettings.TIP_TYPE_AMOUNT) {
                mCustomTipType = ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT;
            } else if (mTipType == ApplicationSettings.TIP_TYPE_PERCENTAGE) {
                mCustomTipType = ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE;
            }
            mCustomTipValue = 0.0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_payment, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Setup runs only on the first view creation, guarded by mStarted.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (!mStarted) {
            setupInstance(view);
        }
    }

    /**
     * Finds every view first, because updateStaticInfo, updateView and the other fill methods
     * write into these fields. Tip listeners are wired before selectTip applies the saved
     * selection.
     */
    protected void setupInstance(final View view) {


        mItemCountTextView = (TextView) view.findViewById(R.id.textViewSaleItemCount);
        mItemCountTextTextView = (TextView) view.findViewById(R.id.textViewSaleItemCountText);
        mTotalAmountTextView = (TextView) view.findViewById(R.id.totalAmountTextView);
        mPaymentInfoLayout = (LinearLayout) view.findViewById(R.id.paymentInfoLayout);
        mCardBrandImageView = (ImageView) view.findViewById(R.id.imageViewCardBrand);
        mChipOnCardImageView = (ImageView) view.findViewById(R.id.imageViewChipOnCard);
        mContactlessImageView = (ImageView) view.findViewById(R.id.imageViewContactless);
        mCardPANTextView = (TextView) view.findViewById(R.id.textViewCardPAN);
        mCardNameTextView = (TextView) view.findViewById(R.id.textViewCardName);

        mAmountEditText = (EditText) view.findViewById(R.id.amountEditText);
        mTaxEditText = (EditText) view.findViewById(R.id.taxEditText);
        mTipLabelTextView = (TextView) view.findViewById(R.id.tipLabelTextView);
        mTipEditText = (EditText) view.findViewById(R.id.tipEditText);

        mTipSelectionsContainer = (LinearLayout) view.findViewById(R.id.tipSelectionsContainer);
        mCustomTipButton = (Button) view.findViewById(R.id.buttonCustomTip);
        mNoTipButton = (Button) view.findViewById(R.id.buttonNoTip);
        mTip1Button = (Button) view.findViewById(R.id.buttonTip1);
        mTip2Button = (Button) view.findViewById(R.id.buttonTip2);
        mTip3Button = (Button) view.findViewById(R.id.buttonTip3);
        mCustomTipContainer = (LinearLayout) view.findViewById(R.id.customTipContainer);
        mCustomTipAmountButton = (Button) view.findViewById(R.id.customTipAmountButton);
        mCustomTipPercentageButton = (Button) view.findViewById(R.id.customTipPercentageButton);
        mCustomTipEditText = (EditText) view.findViewById(R.id.customTipEditText);

        mTransactionDetailsTextView = (TextView) view.findViewById(R.id.transactionDetailsTextView);
        mTransactionDetailsButton = (Button) view.findViewById(R.id.transactionDetailsButton);

        mContactTextView = (TextView) view.findViewById(R.id.contactTextView);
        mContactButton = (Button) view.findViewById(R.id.contactButton);

        mSubmitButton = (Button) view.findViewById(R.id.buttonSubmit);

        // Tints the background of each edit field with the body_text_1 colour.
        mAmountEditText.getBackground().setColorFilter(
                getResources().getColor(R.color.body_text_1), PorterDuff.Mode.SRC_ATOP);
        mTaxEditText.getBackground().setColorFilter(
                getResources().getColor(R.color.body_text_1), PorterDuff.Mode.SRC_ATOP);
        mTipEditText.getBackground().setColorFilter(
                getResources().getColor(R.color.body_text_1), PorterDuff.Mode.SRC_ATOP);
        mCustomTipEditText.getBackground().setColorFilter(
                getResources().getColor(R.color.body_text_1), PorterDuff.Mode.SRC_ATOP);

        // These methods read mSale, mPaymentInfo and mSessionManager, which are set only when
        // initialize received a session manager.
        if (mSessionManager != null) {
            updateStaticInfo();
            updateView();
            updateContactInfo();
            updateTransactionDetailsStatus();
        }

        mFocusEditText = null;
        mFocusPosition = -1;

        // Applying the saved selection also computes the first tip into mSale and mTransaction, so
        // the total shown already includes it.
        if (mPromptTip) {
            setupTipSelectionActions();
            selectTip(mTipSelection);
        }

        mContactButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showContactDetails();
            }
        });

        mTransactionDetailsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTransactiionDetails();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounce: with an accepted tap at 5000 ms, a tap at 5600 ms is dropped and one
                // at 6100 ms passes. mLastClickTime moves only on accepted taps.
                if (SystemClock.elapsedRealtime() - mLastClickTime < CLICK_DEBOUNCE_TIME){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                if (mSessionManager != null) {
                    if (mSessionManager.isDemoAccount())
                    {
                        showDemoModeWarning();
                    }
                    else {
                        // A score strictly between -1 and 0.35, for example 0.2, colours the card
                        // panel and asks for confirmation. A score of 0.35 or more, or -1 and
                        // below, goes straight to the CVV check.
                        double result = mSessionManager.getTransactionManager().getScore(mTransaction);
                        int length = mSessionManager.getTransaction().getPaymentInfo().CVV.length();
                        if(result < .35 && result > -1) {
                            mPaymentInfoLayout.setBackgroundColor(getResources().getColor(R.color.mp_score_less));
                            showCounterfeitWarning();
                        } else if(length == 0 || (length == 3 || length == 4)) {

                            executeSaleProcessing();
                        } else {
                            String title = "Invalid CVV:", message = "CVV is wrong length.";
                            showCVVOptionsWarning(title, message);

                        }

                    }


                }
            }
        });

        // Treats the custom tip field as cents entry: each keystroke is reread as digits and the
        // decimal point is placed two digits from the right.
        mCustomTipEditText.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            public void onTextChanged(CharSequence s, int start, int before, int count){
                mCustomTipEditText.setSelection(mCustomTipEditText.getText().length());
                // Text already in the form digits, or comma groups, plus exactly two decimals is
                // left alone. This also ends the re-entry caused by setText here and in updateTip,
                // because the formatted text matches and the nested call does nothing.
                if (!s.toString().matches("(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})")) {
                    // Keeps digits only. For example, typing 5 after "1.25" gives "1.255", which
                    // becomes "1255".
                    String userInput = "" + s.toString().replaceAll("[^\\d]", "");
                    StringBuilder cashAmountBuilder = new StringBuilder(userInput);

                    // Removes leading zeros but keeps at least three digits, then pads to three,
                    // so "0125" becomes "125" and "12" becomes "012".
                    while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
                        cashAmountBuilder.deleteCharAt(0);
                    } while (cashAmountBuilder.length() < 3) {
                        cashAmountBuilder.insert(0, '0');
                    }
                    // Places the point before the last two digits: "1255" becomes "12.55", "012"
                    // becomes "0.12", "125" becomes "1.25".
                    cashAmountBuilder.insert(cashAmountBuilder.length()-2, '.');

                    mCustomTipEditText.setText(cashAmountBuilder.toString());
                    // keeps the cursor always to the right of textBox
                    Selection.setSelection(mCustomTipEditText.getText(), cashAmountBuilder.toString().length());
                    // getDoubleFromString yields 0.0 if the text cannot be parsed.
                    mCustomTipValue = getDoubleFromString(mCustomTipEditText.getText().toString());
                    // 1 = amount, 0 = percentage
                    int tipType = mCustomTipAmountButton.isPressed() ? ApplicationSettings.TIP_TYPE_AMOUNT : ApplicationSettings.TIP_TYPE_PERCENTAGE;
                    updateTip(tipType, mCustomTipValue);
                    updateView();

                }
            }
        });

        // Returning true consumes the touch, so the field's own touch handling does not move the
        // cursor. requestAndShow focuses the field and puts the cursor at the end.
        mCustomTipEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                requestAndShow(v);

                return true;
            }
        });

        // mContactFound is set only by updateContactInfo, which ran above when a session manager
        // is present.
        if (mPromptToSaveContact && !mContactFound) {
            showContactDetails();
        }

        mStarted = true;
    }

    /**
     * Hands the transaction to the session manager's processing screen; used by submit and by the
     * Proceed or Continue popup button.
     */
    private void executeSaleProcessing() {
        mSessionManager.showTransactionProcessingFragment();
    }

    /**
     * Cancels the pending transaction and detaches the payment adapter; reached from the popups'
     * second button.
     */
    private void cancelSaleProcessing() {
        mSessionManager.getPaymentManager().cancelTransaction();
        mSessionManager.getPaymentManager().setPaymentAdapter(null);
    }

    /**
     * Opens the contact screen with this fragment as the callback, the transaction's current
     * contact and whether it was found in the device contacts.
     */
    private void showContactDetails() {
        mSessionManager.showContactDetailsFragment(this, mTransaction.getContactInfo(), mContactFound);
    }

    private void showTransactiionDetails() {
        mSessionManager.showTransactiionDetailsFragment(this, mPaymentInfo, mTransaction.getTransactionInfo());
    }

    /**
     * Focus must come first, because showKeyboard targets the activity's currently focused view.
     */
    private void requestAndShow(View view) {
        view.requestFocus();
        showKeyboard();
        ((EditText)view).setSelection(((EditText)view).getText().length());
    }

    /**
     * Each listener acts only on ACTION_UP and returns true, so the framework's own press handling
     * never runs. The pressed look stays the one showTipSelection sets to mark the active choice.
     */
    private void setupTipSelectionActions() {
        mNoTipButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    selectTip(ApplicationSettings.TIP_SELECTION_NO_TIP);
                }
                return true;
            }
        });
        mTip1Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    selectTip(ApplicationSettings.TIP_SELECTION_TIP1);
                }
                return true;
            }
        });
        mTip2Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    selectTip(ApplicationSettings.TIP_SELECTION_TIP2);
                }
                return true;
            }
        });
        mTip3Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    selectTip(ApplicationSettings.TIP_SELECTION_TIP3);
                }
                return true;
            }
        });
        // Reopens whichever custom mode was last used, amount or percentage.
        mCustomTipButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    selectTip(mCustomTipType);
                }
                return true;
            }
        });
        // Records the mode before selecting, so the custom button later reopens amount mode.
        mCustomTipAmountButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mCustomTipType = ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT;
                    selectTip(mCustomTipType);
                }
                return true;
            }
        });
        // Same as the amount button, but records and selects percentage mode.
        mCustomTipPercentageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    mCustomTipType = ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE;
                    selectTip(mCustomTipType);
                }
                return true;
            }
        });
    }

    /**
     * All three formatters give two decimals in the default locale, for example 15.0 becomes
     * "15.00".
     */
    private String formatTipPercentage(double tip) {
        return String.format("%.2f", tip);
    }

    private String formatTipValue(double tip) {
        return String.format("%.2f", tip);
    }

    private String formatAmountValue(double amount) {
        return String.format("%.2f", amount);
    }

    /**
     * Fills the parts of the screen that tip changes do not affect: counts, amounts, card details,
     * score colour and preset tip labels.
     */
    protected void updateStaticInfo() {
        long itemCount = mSale.getItemCount();

        if (mItemCountTextView != null) {
            mItemCountTextView.setText(String.format("%d", itemCount));
        }

        if (mItemCountTextTextView != null) {
            // Only a count of exactly 1 uses the singular; 0 and 2 both show "Items".
            mItemCountTextTextView.setText((itemCount == 1) ? "Item" : "Items");
        }

        if (mAmountEditText != null) {
            mAmountEditText.setText("$" + formatAmountValue(mSale.getLineItemsTotal().doubleValue()));
        }

        if (mTaxEditText != null) {
            mTaxEditText.setText("$" + formatAmountValue(mSale.getTaxAmount().doubleValue()));
        }

        if ((mCardBrandImageView != null) && (mPaymentInfo != null)) {
            boolean chipOnCard = false;
            boolean contactless = false;
            // Contactless shows only the contactless icon. Chip shows the chip icon unless
            // CardTypeCode is 1. Any other method shows neither.
            if (mPaymentInfo.PaymentMethod == PaymentMethod.CONTACTLESS) {
                contactless = true;
            } else if ((mPaymentInfo.PaymentMethod == PaymentMethod.CHIP) && (mPaymentInfo.CardTypeCode != 1)) {
                chipOnCard = true;
            }
            mChipOnCardImageView.setVisibility(chipOnCard ? View.VISIBLE : View.GONE);
            mContactlessImageView.setVisibility(contactless ? View.VISIBLE : View.GONE);

            // Brands other than the six listed get the generic image.
            CardPaymentBrand cardPaymentBrand = PaymentInfoHelper.getCardPaymentBrand(mPaymentInfo);

            if (cardPaymentBrand == CardPaymentBrand.VISA) {
                mCardBrandImageView.setImageResource(R.drawable.visa);
            } else if (cardPaymentBrand == CardPaymentBrand.MASTERCARD) {
                mCardBrandImageView.setImageResource(R.drawable.mastercard);
            } else if (cardPaymentBrand == CardPaymentBrand.AMEX) {
                mCardBrandImageView.setImageResource(R.drawable.amex);
            } else if (cardPaymentBrand == CardPaymentBrand.DISCOVER) {
                mCardBrandImageView.setImageResource(R.drawable.discover);
            } else if (cardPaymentBrand == CardPaymentBrand.QWICK_CODE) {
                mCardBrandImageView.setImageResource(R.drawable.qwickcodes);
            } else if (cardPaymentBrand == CardPaymentBrand.QWICK_T) {
                mCardBrandImageView.setImageResource(R.drawable.qwickt);
            } else {
                mCardBrandImageView.setImageResource(R.drawable.other);
            }
        }

        if (mCardPANTextView != null) {
            String PAN = mPaymentInfo.AccountNumber;

            // Masks all but the last four characters, for example "123456789012" becomes "****
            // 9012". Shorter numbers leave the layout's text.
            if (PAN.length() >= 4) {
                String lastFour = PAN.substring(PAN.length() - 4);

                mCardPANTextView.setText("**** " + lastFour);
            }
        }

        // Qwick Codes payments replace the masked number with a fixed label.
        if(mPaymentInfo.PaymentMethod == PaymentMethod.QWICK_CODES){
            mCardPANTextView.setText("Qwick Codes");
        }

        if (mCardNameTextView != null) {
            String accountHolder = mPaymentInfo.AccountHolderName;

            if (accountHolder.isEmpty()) {
                mCardNameTextView.setText("Name Unavailable");
            } else {
                mCardNameTextView.setText(PaymentInfoHelper.formatNameAsFirstLast(accountHolder));
            }
        }

        // Score colours: 0.35 or more uses mp_score_greater, for example 0.5; strictly between -1
        // and 0.35 uses mp_score_less, for example 0.34; -1 or less uses mp_score_not_numeric.
        double result = mSessionManager.getTransactionManager().getScore(mTransaction);

       if(result >= .35) {
            mPaymentInfoLayout.setBackgroundColor(getResources().getColor(R.color.mp_score_greater));
        } else if(result < .35 && result > -1) {
            mPaymentInfoLayout.setBackgroundColor(getResources().getColor(R.color.mp_score_less));
        }
        else {
            mPaymentInfoLayout.setBackgroundColor(getResources().getColor(R.color.mp_score_not_numeric));

        }


        // With tip prompting off, only the tip label and field are hidden here; updateView hides
        // the tip buttons through showTipSelection(false).
        if (!mPromptTip) {
            mTipLabelTextView.setVisibility(View.GONE);
            mTipEditText.setVisibility(View.GONE);

        } else {
            // Preset labels follow the tip type: a percentage of 15.0 shows "15.00%", an amount of
            // 2.5 shows "$2.50". Any other type leaves the layout's labels.
            if (mTipType == ApplicationSettings.TIP_TYPE_PERCENTAGE) {
                mTip1Button.setText(formatTipPercentage(mTipSelection1) + "%");
                mTip2Button.setText(formatTipPercentage(mTipSelection2) + "%");
                mTip3Button.setText(formatTipPercentage(mTipSelection3) + "%");
            } else if (mTipType == ApplicationSettings.TIP_TYPE_AMOUNT) {
                mTip1Button.setText("$" + formatAmountValue(mTipSelection1));
                mTip2Button.setText("$" + formatAmountValue(mTipSelection2));
                mTip3Button.setText("$" + formatAmountValue(mTipSelection3));
            }
        }
    }

    /**
     * Pressed states mirror the selection, so exactly the matching preset, no-tip or custom button
     * looks pressed. Either custom selection shows the custom row and focuses its field with the
     * cursor at the end.
     */
    protected void showTipSelection(boolean show, int tipSelection) {
        if (show) {
            mTipSelectionsContainer.setVisibility(View.VISIBLE);
            boolean showCustom = ((tipSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT) || (tipSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE)) ? true : false;
            mCustomTipContainer.setVisibility(showCustom ? View.VISIBLE : View.GONE);
            mCustomTipButton.setPressed(showCustom);
            mNoTipButton.setPressed(tipSelection == ApplicationSettings.TIP_SELECTION_NO_TIP);
            mTip1Button.setPressed(tipSelection == ApplicationSettings.TIP_SELECTION_TIP1);
            mTip2Button.setPressed(tipSelection == ApplicationSettings.TIP_SELECTION_TIP2);
            mTip3Button.setPressed(tipSelection == ApplicationSettings.TIP_SELECTION_TIP3);

            if (showCustom) {
                mCustomTipAmountButton.setPressed(tipSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT);
                mCustomTipPercentageButton.setPressed(tipSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE);
                mCustomTipEditText.requestFocus();
                mCustomTipEditText.setSelection(mCustomTipEditText.getText().length());
            }
        } else {
            mTipSelectionsContainer.setVisibility(View.GONE);
            mCustomTipContainer.setVisibility(View.GONE);
            mCustomTipEditText.clearFocus();
        }
    }

    /**
     * Any parse failure gives 0.0, for example "", "abc" or "$1.00".
     */
    private double getDoubleFromString(String valueStr) {
        double result = 0.0;

        try {
            result = Double.parseDouble(valueStr);
        } catch (Exception exc) {
            // do nothing
        }

        return(result);
    }

    /**
     * Stores the selection, shows it and works out the tip value and type. updateTip applies them
     * and updateView refreshes the totals. A selection with no matching case gives a 0.0 tip in
     * the preset type.
     */
    protected void selectTip(int selection) {
        double tipValue = 0.0;
        // 1 = amount, 0 = percentage
        int tipType = mTipType;
        int previousSelection = mTipSelection;
        mTipSelection = selection;

        showTipSelection(true, mTipSelection);

        switch (mTipSelection) {
            case ApplicationSettings.TIP_SELECTION_TIP1:
                tipValue = mTipSelection1;
                break;
            case ApplicationSettings.TIP_SELECTION_TIP2:
                tipValue = mTipSelection2;
                break;
            case ApplicationSettings.TIP_SELECTION_TIP3:
                tipValue = mTipSelection3;
                break;
            case ApplicationSettings.TIP_SELECTION_NO_TIP:
                tipValue = 0.0;
                break;
            // Switching from custom percentage to custom amount keeps the same money. A 15% tip on
            // 40.00 is 6.00, so the custom value becomes 6.00. Coming from any other selection
            // reuses the stored custom value, which is 0.0 at first.
            case ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT:
                tipType = ApplicationSettings.TIP_TYPE_AMOUNT;
                if (previousSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE) {
                    tipValue = mSale.getTipAmount().doubleValue();
                    mCustomTipValue = tipValue;
                } else {
                    tipValue = mCustomTipValue;
                }
                break;
            case ApplicationSettings.TIP_SELECTION_CUSTOM_PERCENTAGE:
                tipType = ApplicationSettings.TIP_TYPE_PERCENTAGE;
                // Converts the current tip amount back to a percentage: 6.00 * 100 / 40.00 = 15.0.
                // This uses double division on the line items total.
                if (previousSelection == ApplicationSettings.TIP_SELECTION_CUSTOM_AMOUNT) {
                    tipValue = mSale.getTipAmount().doubleValue() * 100.0 / mSale.getLineItemsTotal().doubleValue();
                    mCustomTipValue = tipValue;
                } else {
                    tipValue = mCustomTipValue;
                }
                break;
        }

        updateTip(tipType, tipValue);
        updateView();
    }

    /**
     * Turns the chosen value into both a dollar amount and a fraction and stores them on the sale
     * and the transaction. The transaction total is read from the sale after the new tip is set.
     */
    protected void updateTip(int tipType, double tipValue) {
        double tipAmount = 0.0;
        double tipPercentage = 0.0;
        double saleAmount = mSale.getLineItemsTotal().doubleValue();

        if (tipType == ApplicationSettings.TIP_TYPE_AMOUNT) {
            // An amount is stored as given. The fraction is tip / sale, for example 6.00 / 40.00 =
            // 0.15, passed through Sale.getTipRoundedAmount with 4.
            tipAmount = tipValue;
            tipPercentage = Sale.getTipRoundedAmount(new BigDecimal(tipValue / saleAmount), 4).doubleValue();
        } else if (tipType == ApplicationSettings.TIP_TYPE_PERCENTAGE) {
            // A percentage is stored as a fraction, 15 becomes 0.15, while Sale.getTipOnAmount
            // receives the raw 15 to compute the dollar amount.
            tipPercentage = tipValue / 100;
            tipAmount = mSale.getTipOnAmount(new BigDecimal(tipValue)).doubleValue();
        }

        mSale.setTipAmount(new BigDecimal(tipAmount));
        mTransaction.setTipPct(tipPercentage);
        mTransaction.setAmountTip(tipAmount);
        mTransaction.setTotalAmount(mSale.getTotal().doubleValue());
        // Rewrites the custom field even for preset selections. This re-enters the text watcher,
        // which stops because "%.2f" output already matches its pattern.
        mCustomTipEditText.setText(String.format("%.2f", mCustomTipValue));
    }

    /**
     * Refreshes the total and tip fields from mSale and re-applies tip button visibility. Called
     * after each tip change and on every resume.
     */
    protected void updateView() {
        if (mTotalAmountTextView != null) {
            mTotalAmountTextView.setText("$" + String.format("%.2f", mSale.getTotal()));
        }

        if (mTipEditText != null) {
            mTipEditText.setText("$" + String.format("%.2f", mSale.getTipAmount()));
        }

        showTipSelection(mPromptTip, mTipSelection);
    }


    /**
     * On API 23 and up, both read and write contact permission are needed. If either is missing,
     * both are requested and the method returns, so mContactFound and the transaction's contact
     * stay as they were.
     */
    private void updateContactInfo() {
        boolean permissionGranted = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                // Request Permissions
                ActivityCompat.requestPermissions((MainActivity) getContext(),
                        new String[]{
                                Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_CONTACTS},
                        CONTACT_PERMISSION_REQUEST);
                permissionGranted = false;
            }
        }

        if (permissionGranted == false) {
            return;
        }

        String fullName = "";
        if (mPaymentInfo != null) {
            // With a payment info present the name holds at least the separating space, so it is
            // never empty and the contacts lookup always runs.
            fullName = mPaymentInfo.getFirstName() + " " + mPaymentInfo.getLastName();
        }

        ContactInfo contactInfo = null;

        if (!fullName.isEmpty()) {
            contactInfo = ContactsProvider.getContactInfoFromContacts(getActivity(), fullName);
        }

        // A contact missing from the device is built from the card's name fields, so with
        // permission granted the transaction always gets a contact.
        if (contactInfo != null) {
            mContactFound = true;
        } else {
            mContactFound = false;
            contactInfo = createContactInfoFromPaymentInfo(mPaymentInfo);
        }

        if ( mSessionManager != null) {
            mSessionManager.getTransaction().setContactInfo(contactInfo);
        }

        updateContactStatus(mContactFound);
    }

    /**
     * Only adds the highlight colour; passing false never removes it.
     */
    private void updateContactStatus(boolean contactExists) {
        if (contactExists) {
            mContactButton.setBackgroundColor(Color.parseColor("#089B8B"));
        }
    }

    /**
     * Highlights the details button when at least one of invoice number, purchase order or notes
     * is non-empty.
     */
    private void updateTransactionDetailsStatus() {
        TransactionInfo transactionInfo = mSessionManager.getTransaction().getTransactionInfo();

        if (transactionInfo != null) {
            String invoice = transactionInfo.InvoiceNumber;
            String purchaseOrder = transactionInfo.PurchaseOrder;
            String notes = transactionInfo.Notes;

            if (!(invoice.isEmpty() && purchaseOrder.isEmpty() && notes.isEmpty())) {
                mTransactionDetailsButton.setBackgroundColor(Color.parseColor("#089B8B"));
            }
        }
    }

    /**
     * Copies only the first, middle and last name from the card data.
     */
    private ContactInfo createContactInfoFromPaymentInfo(PaymentInfo paymentInfo) {
        ContactInfo contactInfo = new ContactInfo();

        contactInfo.FirstName = paymentInfo.getFirstName();
        contactInfo.MiddleName = paymentInfo.getMiddleName();
        contactInfo.LastName = paymentInfo.getLastName();

        return contactInfo;
    }

    /**
     * Called by the contact screen after a save. The button is highlighted but mContactFound is
     * left unchanged.
     */
    @Override
    public void onContactSaved(ContactInfo contactInfo) {
        if ( mSessionManager != null) {
            mSessionManager.getTransaction().setContactInfo(contactInfo);
        }

        updateContactStatus(true);
    }

    /**
     * Called by the transaction details screen. Only CVV and billing zip are copied into
     * mPaymentInfo, while the whole transaction info is replaced before the highlight is
     * re-checked.
     */
    @Override
    public void onTransactionDetailsUpdate(TransactionInfo transactionInfo, PaymentInfo paymentInfo) {
        mPaymentInfo.CVV = paymentInfo.CVV;
        mPaymentInfo.BillingZip = paymentInfo.BillingZip;
        mSessionManager.getTransaction().setTransactionInfo(transactionInfo);

        updateTransactionDetailsStatus();
    }

    @Override
    public void onViewTouched() {

    }

    /**
     * Saves the host's action bar state before onResume changes it, so onDetach can put it back.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActionBarStates();
    }

    @Override
    public void onDetach() {
        restoreActionBarStates();
        super.onDetach();
    }

    /**
     * Runs again when popups opened from this screen close, so the title and totals are reapplied.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateActionBarStates();
        updateView();
    }

    public void updateActionBarStates()
    {
        // A host that is not a MainActivity would fail this cast; a null activity skips the
        // update.
        MainActivity mainActivity = ((MainActivity) getActivity());

        if (mainActivity != null) {
            mainActivity.updateActionBarStates(new ActionBarStates(mTitle, true, false));
        }
    }

    public void saveActionBarStates() {
        MainActivity mainActivity = ((MainActivity) getActivity());

        if (mainActivity != null) {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity mainActivity = ((MainActivity) getActivity());

        if (mainActivity != null) {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    /**
     * Shows the keyboard for whatever view currently has focus, which is why requestAndShow
     * requests focus first.
     */
    private void showKeyboard() {
        ((InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(getActivity().getCurrentFocus(), InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private boolean hasPermission() {
        return (apiLevel < Build.VERSION_CODES.M);
    }

    /**
     * First button of the counterfeit and demo popups (Proceed or Continue): closes the popup and
     * starts processing.
     */
    @Override
    public void onButton1() {
        getFragmentManager().popBackStack();
        executeSaleProcessing();
    }

    /**
     * Second button of the same popups (Cancel): closes the popup and cancels the transaction at
     * the payment manager.
     */
    @Override
    public void onButton2() {
        getFragmentManager().popBackStack();
        cancelSaleProcessing();
    }

    @Override
    public void onButton3() {

    }

    @Override
    public void onButton4() {

    }

    @Override
    public void onCancelButton() {getFragmentManager().popBackStack();}

    /**
     * Opens a message popup of type 1 with this fragment as the callback, so the user's choice
     * returns through onButton1 or onButton2.
     */
    protected void showCounterfeitWarning() {
        String titleText = String.valueOf(getResources().getString(R.string.counterfeit_possibility_title));
        String messageText = String.valueOf(getResources().getString(R.string.counterfeit_possibility_message));
        String button1Text = String.valueOf(getResources().getString(R.string.proceed_button_text));
        String button2Text = String.valueOf(getResources().getString(R.string.cancel_button_text));

        mSessionManager.showMessagePopupFragment(1, titleText,
                messageText, button1Text, button2Text, this);
    }

    /**
     * Demo accounts get the same two-button popup; Continue still goes to processing through
     * onButton1.
     */
    protected void showDemoModeWarning() {
        String titleText = String.valueOf(getResources().getString(R.string.warning_demo_mode_title));
        String messageText = String.valueOf(getResources().getString(R.string.warning_demo_mode_message));
        String button1Text = String.valueOf(getResources().getString(R.string.continue_button_text));
        String button2Text = String.valueOf(getResources().getString(R.string.cancel_button_text));

        mSessionManager.showMessagePopupFragment(1, titleText,
                messageText, button1Text, button2Text, this);

    }
    /**
     * Passes only an "Okay" label, leaves the other four labels empty, and names this fragment as
     * the callback target.
     */
    private void showCVVOptionsWarning (String title, String message)
    {
        mSessionManager.showOptionsPopupFragment(title, message, "", "", "", "",
                "Okay", this);
    }
}
