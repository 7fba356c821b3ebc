/*
 * Shows the whole list as a single row that hosts a RecyclerView. getCount reports one row
 * whenever the list is non-null, and getItem returns the full list. Each getView call builds a new
 * PJGroupRecyclerAdapter over getList() and hands it the batch value. It stores that adapter in a
 * field that getPjGroupRecyclerAdapter exposes.
 */
package hd.muap.pub.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import hd.merp.muap.R;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PJListAdapter extends BillListAdapter {


    public PJListAdapter(MenuVO menuVO, Context context, ArrayList<Serializable> list) {
        super(menuVO,context, list);
    }

    HashMap<Integer, PJListAdapter.ViewHolder> viewHolderMap = new HashMap<Integer, PJListAdapter.ViewHolder>();

    public PJGroupRecyclerAdapter getPjGroupRecyclerAdapter() {
        return pjGroupRecyclerAdapter;
    }

    /**
     * Set by getView to the adapter of the latest binding; it stays null until the first row is
     * drawn.
     */
    PJGroupRecyclerAdapter pjGroupRecyclerAdapter = null;

    public View getView(final int position, View convertView, final ViewGroup parent) {


            PJListAdapter.ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.pjgrouprecyclerview, null);
                holder = new PJListAdapter.ViewHolder();
                holder.mRecyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
                convertView.setTag(holder);
            } else {
                holder = (PJListAdapter.ViewHolder) convertView.getTag();
            }

            // A new layout manager and adapter are created on every bind, even when the row view
            // is recycled.
            holder.mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
              pjGroupRecyclerAdapter = new PJGroupRecyclerAdapter(getContext(), convertView, menuVO, getList());
            pjGroupRecyclerAdapter.setBatch(batch);
            holder.mRecyclerView.setAdapter(pjGroupRecyclerAdapter);

            // Refreshes the adapter that was just attached so it draws the current list.
            holder.mRecyclerView.getAdapter().notifyDataSetChanged();

        return convertView;
    }

    @Override
    public Object getItem(int i) {
        // The index is ignored, because the single row stands for the entire list.
        return getList();
    }

    @Override
    public int getCount() {
        // Only one row exists, and it holds all items; a null list shows nothing.
        return list == null ? 0 : 1;
    }

    static class ViewHolder {
        RecyclerView mRecyclerView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        super.onCheckedChanged(buttonView, isChecked);
    }




}
