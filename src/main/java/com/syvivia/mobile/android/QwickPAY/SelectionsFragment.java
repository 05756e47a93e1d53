/*
 * Shows a message above a list of named checkbox rows and keeps each row's checked state in the
 * matching SelectionItem's enabled flag. A caller supplies the title, message, callback and list
 * through initialize before the view is built. onCreateView then wraps that same list in the inner
 * adapter, so later edits to the list appear once updateListView runs. Each toggle, whether from
 * the checkbox or from a tap on the name, writes the item and reports its index and the item to
 * the SelectionAdapter. While attached, the fragment replaces the activity's action bar states
 * with its own title and puts the saved states back on detach.
 */
package com.syvivia.mobile.android.QwickPAY;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SelectionsFragment extends Fragment
{
    protected TextView mMessageTextView;

    protected ListView mSelectionListView;

    /**
     * Action bar states the activity had when this fragment attached, put back in onDetach; stays
     * null if no activity was found in onAttach.
     */
    private ActionBarStates mSavedActionBarStates = null;

    /**
     * Defaults used when initialize is never called.
     */
    private String mMessage = "Selections";
    private String mTitle = "Function";

    /**
     * Told about each toggle through onSelectionUpdate; when null, a toggle only changes the item.
     */
    protected SelectionAdapter mSelectionAdapter;
    /**
     * The adapter keeps this same list reference, so the items passed in are the ones a toggle
     * edits.
     */
    protected ArrayList<SelectionItem> mSelectionItemList;

    protected SelectionItemAdapter mSelectionItemAdapter;

    public SelectionsFragment() {
        // Required empty public constructor
    }

    /**
     * Call before the view is created: the message and list are read only in onCreateView, while
     * the title is read on each onResume and the callback at each toggle.
     */
    public void initialize(String title, String message, SelectionAdapter selectionAdapter, ArrayList<SelectionItem> selectionItemList)
    {
        mTitle = title;
        mMessage = message;

        mSelectionAdapter = selectionAdapter;
        mSelectionItemList = selectionItemList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Saving here captures the bar before onResume replaces it, so onDetach can restore it.
        saveActionBarStates();
    }

    @Override
    public void onDetach()
    {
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
        // The cast requires the host to be MainActivity, or a ClassCastException is thrown; the
        // null check covers a fragment with no activity.
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            ActionBarStates actionBarStates = new ActionBarStates(mTitle, true, true);
            mainActivity.updateActionBarStates(actionBarStates);
        }
    }

    public void saveActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            mSavedActionBarStates = mainActivity.getActionBarStates();
        }
    }

    public void restoreActionBarStates()
    {
        MainActivity mainActivity = (MainActivity)getActivity();
        if(mainActivity != null)
        {
            mainActivity.updateActionBarStates(mSavedActionBarStates);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selections, container, false);

        mMessageTextView = (TextView)view.findViewById(R.id.textViewMessage);
        mMessageTextView.setText(mMessage);

        mSelectionListView = (ListView)view.findViewById(R.id.listViewSelections);
        // Built here rather than in initialize because its constructor needs getActivity() for the
        // inflater.
        mSelectionItemAdapter = new SelectionItemAdapter(mSelectionItemList);
        mSelectionListView.setAdapter(mSelectionItemAdapter);
        updateListView();

        return view;
    }

    public void updateListView()
    {
        // The adapter is null until onCreateView runs, so an earlier call does nothing.
        if(mSelectionItemAdapter != null)
        {
            mSelectionItemAdapter.updateView();
        }
    }

    private class SelectionItemAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private ArrayList<SelectionItem> mSelectionItemList;

        public SelectionItemAdapter(ArrayList<SelectionItem> selectionItemList)
        {
            mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            mSelectionItemList = selectionItemList;
        }

        public void updateView()
        {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows zero rows instead of throwing.
            return mSelectionItemList != null ? mSelectionItemList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // Inflated only when no recycled row is offered; recycled rows keep the old text,
                // tags and listeners, so each is set again below.
                view = mInflater.inflate(R.layout.selection_item, null);
            }

            final int selectionIndex = position;

            SelectionItem selectionItem = mSelectionItemList.get(selectionIndex);

            if(selectionItem != null) {

                final CheckBox enabledCheckBox = (CheckBox)view.findViewById(R.id.checkBoxSelectionEnabled);
                if(enabledCheckBox != null) {
                    // The row's position is stored on the checkbox because the listener reads it
                    // when toggled, and a recycled checkbox gets the new row's position here.
                    enabledCheckBox.setTag(Integer.valueOf(selectionIndex));
                    enabledCheckBox.setButtonDrawable(R.drawable.selection_checkbox);
                    // On a recycled row the previous listener is removed first, so setting the
                    // bound item's state here reports nothing to the selection adapter.
                    enabledCheckBox.setOnCheckedChangeListener(null);
                    enabledCheckBox.setChecked(selectionItem.getEnabled());
                    enabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            int index = ((Integer) buttonView.getTag()).intValue();
                            // The bounds check skips a stored position that is past the end of a
                            // list that has since shrunk.
                            if(index >= 0 && index < mSelectionItemList.size()) {
                                    SelectionItem item = mSelectionItemList.get(index);
                                    if (item != null) {
                                        item.setEnabled(isChecked);
                                        if (mSelectionAdapter != null) {
                                            mSelectionAdapter.onSelectionUpdate(index, item);
                                        }
                                    }
                            }
                        }
                    });
                }

                TextView selectionTextView = (TextView)view.findViewById(R.id.textViewSelectionName);
                if(selectionTextView != null)
                {
                    // The name's tag holds the checkbox so a tap on the name can toggle it; it is
                    // null when the row has no checkbox, which onClick checks.
                    selectionTextView.setTag(enabledCheckBox);
                    selectionTextView.setText(selectionItem.getName());
                    selectionTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            CheckBox checkBox = (CheckBox)v.getTag();

                            if(checkBox != null)
                            {
                                // setChecked fires the checkbox listener, so a tap on the name
                                // updates the item and calls the adapter through the same path.
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                    });
                }
            }

            return view;
        }
    }
}
