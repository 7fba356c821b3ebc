/*
 * Lists the current bill's rows with a ScheduleListAdapter inside a LinnearListView. onCreateView
 * inflates the layout, builds and binds the adapter, and then calls initSelfData. updateListData
 * later refills the same adapter in place, or creates one if none exists yet.
 */
package com.haibin.calendarviewproject;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.ui.bill.BaseFragement;
import hd.muap.ui.view.LinnearListView;

import java.io.Serializable;
import java.util.ArrayList;

public class ScheduleFragement extends BaseFragement {
	
    protected LinnearListView mLinnearListView;
    
	/**
	 * Android recreates fragments through a public no-argument constructor, so one is kept
	 * alongside the aggVO constructor.
	 */
	public ScheduleFragement(){    		
		
	}

    public ScheduleFragement(Serializable aggVO) {        
        super(aggVO);     
    }

    @Override
    protected BillListAdapter createListAdapter() {
        return new ScheduleListAdapter(getMenuVO(), getContext(), getAdapterListData());
    }

    @Override
    protected ArrayList<Serializable> getAdapterListData() {
        // Returns a fresh list on every call, so the adapter's list is a separate list from the
        // fragment's own data.
        ArrayList<Serializable> adpList=new ArrayList<Serializable>();
        adpList.addAll(getListData());
        return adpList;
    } 	
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view= inflater.inflate(R.layout.frg_linnearlist,null);
        initViews();
        initEventListener();
        return view;
    }

    protected void initViews() {
        // The adapter must exist before it is bound to the list view, and initEventListener loads
        // the data only after this has run.
        adapter=createListAdapter();
        mLinnearListView=(LinnearListView) view.findViewById(R.id.frg_list);
        mLinnearListView.setAdapter(adapter);
    }
    
    protected void initEventListener() {
        initSelfData();
    }

    @Override
    protected void updateListData() throws Exception {
        // Only the head view, where headBody() is 0, changes the operate status: 3 when there are
        // rows and 0 when there are none.
        if (headBody() == 0) {
            if (getAdapterListData() != null && getAdapterListData().size() > 0) {
                setOperatestatus(3);
            } else {
                setOperatestatus(0);
            }
        }
        // If no adapter exists yet, one is created and bound. Otherwise its list is cleared and
        // refilled, so the view keeps the same adapter.
        if (adapter == null) {
            adapter = createListAdapter();
            mLinnearListView.setAdapter(adapter);
        } else {
            adapter.getList().clear();
            adapter.getList().addAll(getAdapterListData());
        }
        adapter.notifyDataSetChanged();
    }
}
