/*
 * Shows a bitmap, a title, a message and one button, configured through initialize before display,
 * and forwards button releases and releases anywhere on its view to a MessageAdapter. On attach it
 * stores the activity's current action bar states. On resume it sets a blank title with both flags
 * false, and on detach it puts the stored states back, so saving and restoring bracket the
 * fragment's time on screen.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageViewFragment extends Fragment {

    /**
     * Action bar states that were current at attach time; they are handed back on detach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    protected Bitmap mBitmap = null;
    protected String mTitle = "";
    protected String mMessage = "";
    protected String mButtonText = "";
    /**
     * Receives the button and view callbacks; when it is null, touches are still consumed but
     * nothing is called.
     */
    protected MessageAdapter mMessageAdapter = null;

    public ImageViewFragment() {}

    private static boolean isXLargeScreen(Context context)
    {
        // Masks the size bits of screenLayout; the size constants rise with screen size, so >=
        // XLARGE matches extra-large screens.
        return (  (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)  >= Configuration.SCREENLAYOUT_SIZE_XLARGE );
    }

    public void initialize(Bitmap aBitmap, String aTitle, String aMessage, String aButtonText, MessageAdapter aMessageAdapter)
    {
        // Only stores the values; call this before the view is created, since onViewCreated reads
        // them.
        mBitmap = aBitmap;
        mTitle = aTitle;
        mMessage = aMessage;
        mButtonText = aButtonText;
        mMessageAdapter = aMessageAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_image_view, container, false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View aView, Bundle savedInstanceState) {
        super.onViewCreated(aView, savedInstanceState);

        ImageView imageViewImage = (ImageView)aView.findViewById(R.id.imageView);
        TextView titleTextView = (TextView)aView.findViewById(R.id.titleTextView);
        TextView messageTextView = (TextView)aView.findViewById(R.id.messageTextView);
        Button button = (Button)aView.findViewById(R.id.button);

        titleTextView.setText(mTitle);
        messageTextView.setText(mMessage);
        button.setText(mButtonText);

        // Without a bitmap the image view keeps its layout background. Any exception while setting
        // it is printed, and the listeners below are still attached.
        if (mBitmap != null)
        {
            try
            {
              imageViewImage.setBackground(new BitmapDrawable(getResources(), mBitmap));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_UP, so one tap gives one onButton call; returning true for
                // every event consumes the whole gesture, including the button's default handling.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (mMessageAdapter != null)
                    {
                        mMessageAdapter.onButton();
                    }
                }
                return true;
            }
        });

        aView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releases anywhere on the fragment's view call onViewTouched; touches on the
                // button are consumed by its own listener above.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if (mMessageAdapter != null)
                    {
                        mMessageAdapter.onViewTouched();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saved here, before onResume replaces the states with the blank ones.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
        // Restored before super.onDetach, while getActivity still returns the host activity.
        restoreActionBarStates();
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        updateActionBarStates();
    }

    public void updateActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.updateActionBarStates(new ActionBarStates("", false, false));
        }
    }

    public void saveActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            mSavedActionBarStates = activity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
        {
            activity.updateActionBarStates(mSavedActionBarStates);
        }
    }
}
