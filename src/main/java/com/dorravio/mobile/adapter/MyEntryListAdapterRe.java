/*
 * A RecyclerView adapter for entries stored as JSON strings. Each row shows the entry's other
 * field values joined by commas, a date taken from "Date", and a success or pending icon taken
 * from "statusQueueCheck", plus image and mic markers when the raw string mentions ".jpg" or
 * ".mp3". Two lists are kept: entryList is the list shown and counted, and allEntryList is the
 * full list that each search runs against. The constructor, setEntryList, loadList and
 * clearAdapter point both fields at the same list, while a filter result replaces only entryList.
 */
package com.dorravio.mobile.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravio.mobile.R;
import com.dorravio.mobile.model.Queue;
import com.dorravio.mobile.util.UtilHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class MyEntryListAdapterRe extends RecyclerView.Adapter<MyEntryListAdapterRe.MyViewHolder> implements Filterable {
    /**
     * The list currently shown, which is either the whole list or the last filter result;
     * getItemCount and onBindViewHolder read only this list.
     */
    private List<String> entryList;
    // The whole list (given to the constructor, setEntryList or loadList) that every search filters.
    private List<String> allEntryList;

    /**
     * constructor class
     * @param entryList
     */
    public MyEntryListAdapterRe(List<String> entryList) {

        this.entryList = entryList;
        this.allEntryList = entryList;
    }

    public void setEntryList(List<String> entryList) {
        this.entryList = entryList;
        this.allEntryList = entryList;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();  //Holds the results of a filtering operation in values
                List<String> FILTERED_ENTRIES = new ArrayList<>();
                List<String> entrieFiltered = new ArrayList<>();

                List<String> allEntries = allEntryList;
                // Matching is a case-insensitive substring test on the whole JSON text, field
                // names included. For example, the constraint "date" matches every entry that has
                // a "Date" key, and an empty constraint matches every entry.
                if (constraint != null) {
                    if (allEntries != null && allEntries.size() > 0) {
                        for (String d : allEntries) {
                            if (d.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                FILTERED_ENTRIES.add(d);
                            }
                        }
                    }
                    results.values = FILTERED_ENTRIES;
                }

                return results;

            }


            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The filtered list becomes entryList, the list shown; a later filter still
                // searches the whole list kept in allEntryList.
                entryList = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        };

    }
    public void clearAdapter() {

        // The list object is emptied in place, so the list the caller passed in is emptied too,
        // and searches afterward find nothing.
        entryList.clear();
        allEntryList = entryList;
        notifyDataSetChanged();
    }
    public class MyViewHolder extends RecyclerView.ViewHolder {


        TextView name;
        TextView date;
        ImageView image;
        ImageView icon;
        ImageView mic;

        /**
         *  init all the views in the recycler view
         * @param view
         */
        public MyViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.tvName);
            date = (TextView) view.findViewById(R.id.tvHome);
            image = (ImageView) view.findViewById(R.id.imageView4);
            icon = (ImageView) view.findViewById(R.id.cb);
            mic = (ImageView) view.findViewById(R.id.imageView5);
            // Turns off all-caps so that values show as stored.
            name.setAllCaps(false);

            view.setClickable(true);// make the row clickable

        }
    }

    @Override
    public MyEntryListAdapterRe.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyEntryListAdapterRe.MyViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false));
    }

    /**
     * sets the values in the recycler view list items
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(MyEntryListAdapterRe.MyViewHolder holder, final int position) {

        // Starts empty, so if parsing fails, get("Date") throws below, the exception is caught,
        // and the row is cleared rather than keeping a previous entry's content.
        JSONObject form = new JSONObject();
        try {
            form = new JSONObject(entryList.get(position).replace("\\/", "/"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String value = "";
            String dateDisplay = "";
            System.out.println("testing..." + "".toString());
            UtilHelper util = new UtilHelper();
            // "Date" and "statusQueueCheck" are read and then removed, so the loop below joins
            // only the remaining fields. For example,
            // {"Date":…,"statusQueueCheck":1,"Name":"Ann","Age":"30"} gives "Ann,30," with a
            // trailing comma, in the order returned by form.keys().
            dateDisplay = UtilHelper.dateResolver(form.get("Date").toString());
            form.remove("Date");
            int statusCode = form.getInt("statusQueueCheck");
            form.remove("statusQueueCheck");
            Iterator<String> itr1 = form.keys();
            while (itr1.hasNext()) {
                value += form.get(itr1.next()) + ",";
            }

            // The status icon is made visible on each bind, because the catch below hides it for
            // entries that fail.
            holder.icon.setVisibility(View.VISIBLE);
            // These tests scan the whole raw string with every backslash removed, so a ".jpg" or
            // ".mp3" anywhere in any field sets the markers. In the else branch exactly one of the
            // three ifs applies.
            if (entryList.get(position).replace("\\", "").contains(".jpg") && entryList.get(position).replace("\\", "").contains(".mp3")) {
                holder.image.setVisibility(View.VISIBLE);
                holder.mic.setVisibility(View.VISIBLE);
            } else {
                if (entryList.get(position).replace("\\", "").contains(".jpg")) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.mic.setVisibility(View.GONE);
                }
                if (entryList.get(position).replace("\\", "").contains(".mp3")) {
                    holder.image.setVisibility(View.GONE);
                    holder.mic.setVisibility(View.VISIBLE);
                }
                if(!entryList.get(position).replace("\\", "").contains(".jpg") && !entryList.get(position).replace("\\", "").contains(".mp3")) {
                    holder.image.setVisibility(View.GONE);
                    holder.mic.setVisibility(View.GONE);
                }
            }
            // Only ALL_SENT shows the success icon; every other value shows pending.
            if (statusCode == Queue.ALL_SENT) {
                holder.icon.setImageResource(R.drawable.ic_success);
            } else {
                holder.icon.setImageResource(R.drawable.ic_pending);
            }

                holder.name.setText(value);


            holder.date.setText(dateDisplay);

        } catch (Exception e) {
            // A missing or unparsable field lands here, and the row is blanked so that a recycled
            // holder shows no stale data.
            e.printStackTrace();
            holder.name.setText("");
            holder.date.setText("");
            holder.icon.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);
            holder.mic.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {

        return entryList.size();
    }

    /**
     * return entries
     * @return
     */
    public List<String> getEntries() {

        return entryList;
    }

    /**
     * The new entries are copied into the current entryList object rather than kept. The caller
     * must not pass that same list, because clear would empty it before addAll runs.
     */
    public void loadList(List<String> entry) {

        this.entryList.clear();
        this.entryList.addAll(entry);
        this.allEntryList = this.entryList;
        notifyDataSetChanged();
    }
}
