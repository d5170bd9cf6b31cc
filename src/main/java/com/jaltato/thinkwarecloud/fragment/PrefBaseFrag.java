package com.jaltato.thinkwarecloud.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jaltato.thinkwarecloud.R;
import com.jaltato.thinkwarecloud.adapter.PrefListAdapter;
import com.jaltato.thinkwarecloud.common.RuntimeEnv;
import com.jaltato.thinkwarecloud.data.PrefListItem;
import com.jaltato.thinkwarecloud.fragment.tiger.TigerConfigSubFragment;

/**
 * Base of the list-of-settings pages. Each time the view is made, a new list and adapter are made
 * and the page fills them in setListItems; a tap on an enabled row goes to onItemSelected with
 * the row's id.
 */
public abstract class PrefBaseFrag extends TigerConfigSubFragment implements AdapterView.OnItemClickListener {

    protected ListView mPrefList;
    protected PrefListAdapter mListAdapter;

    /** Adds the page's rows to mListAdapter (and any header to mPrefList). */
    protected abstract void setListItems();

    /** A row was tapped; id is the PrefListItem's id. */
    protected void onItemSelected(int id) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_pref_list, container, false);
        mPrefList = (ListView) view.findViewById(R.id.pref_list);
        mListAdapter = new PrefListAdapter(getActivity());
        mListAdapter.setTypeface(RuntimeEnv.getInstance(getActivity()).getTypeface());
        setListItems();
        mPrefList.setAdapter(mListAdapter);
        mPrefList.setOnItemClickListener(this);
        if (mActivity != null) {
            mActivity.applyTypefaceRecursive((ViewGroup) view);
        }
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof PrefListItem && ((PrefListItem) item).isEnabled()) {
            onItemSelected(((PrefListItem) item).id);
        }
    }
}
