/*
 * Backs a RecyclerView list of titles, each with a checkbox that can be toggled on its own. A
 * per-row checked flag list is kept in step with a list of selected indexes. Clicking a row flips
 * its flag, adds or removes its index, and rebinds that row so the checkbox redraws.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hbxwatchfeidian.cn.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectAdapter extends RecyclerView.Adapter {
    private Context context;

    private List<String> titles;
    /**
     * Indexes of checked rows in the order they were checked. It must match the true entries of
     * checked.
     */
    private List<Integer> selectedPositions;
    /**
     * One flag per title, at the same index, read by bindItem.
     */
    private List<Boolean> checked;

    public MultiSelectAdapter(Context context, List<String> titles, List<Integer> selectedPositions){
        this.context = context;
        this.titles = titles;

        if (selectedPositions == null){
            this.selectedPositions = new ArrayList<>();
        }else{
            // The caller's list is used as is, so toggles change it, and getSelectedPositions
            // returns that same list.
            this.selectedPositions = selectedPositions;
        }

        checked = new ArrayList<>();
        // Starts with one false per title. A null titles list throws here.
        for (String title : titles){
            checked.add(false);
        }

        for (Integer index : this.selectedPositions){
            // Each given index must lie in 0..titles.size()-1, or set throws
            // IndexOutOfBoundsException.
            this.checked.set(index, true);
        }
    }

    public MultiSelectViewHolder createItemViewHolder(ViewGroup parent, int type){
        View view = LayoutInflater.from(this.context)
                .inflate(R.layout.select_item, parent, false);
        return new MultiSelectViewHolder(view);
    }

    public List<Integer> getSelectedPositions(){
        return selectedPositions;
    }

    public void bindItem(MultiSelectViewHolder holder, int pos){
        holder.titleView.setText(titles.get(pos));
        holder.checkBox.setChecked(checked.get(pos));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        this.bindItem((MultiSelectViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type){
        return this.createItemViewHolder(parent, type);
    }

    public class MultiSelectViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;
        CheckBox checkBox;

        public MultiSelectViewHolder(View view){
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is negative when the holder is not bound to a row, so
                    // such clicks are ignored.
                    int index = getAdapterPosition();
                    if (index < 0 || index >= MultiSelectAdapter.this.getItemCount()){
                        return;
                    }

                    if (checked.get(index)){
                        checked.set(index, false);
                        // indexOf finds where the index sits, and remove(int) drops that slot. For
                        // example, with [3, 1] a click on row 3 gives indexOf 0 and leaves [1].
                        selectedPositions.remove(selectedPositions.indexOf(index));
                    }else{
                        checked.set(index, true);
                        selectedPositions.add(index);
                    }

                    // Only the clicked row is rebound, since only its checkbox changed.
                    MultiSelectAdapter.this.notifyItemChanged(index);
                }
            });

            this.titleView = (TextView) view.findViewById(R.id.tv_item_title);
            this.checkBox = (CheckBox) view.findViewById(R.id.cb_item);
            this.checkBox.setButtonDrawable(R.drawable.selector_check_box_multi);
        }
    }
}
