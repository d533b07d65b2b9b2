package com.dorravio.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorravio.mobile.R;

import java.util.List;

/**
 * Shows each string as a line prefixed with "-  ". The list passed to super also becomes
 * entryList, and the rows are counted from entryList, so setEntryList replaces what is shown.
 */
public class MyDependencyAdapter  extends ArrayAdapter<String> {
    private Context context;
    private List<String> entryList;


    public List<String> getEntryList() {
        return entryList;
    }

    public void setEntryList(List<String> entryList) {
        this.entryList = entryList;
    }

    @Override
    public int getCount() {
        return entryList.size();
    }

    public MyDependencyAdapter(Context context, List<String> message) {
        super(context, R.layout.item_entry,message);
        this.context = context;
        this.entryList = message;
    }

    /**
     * set the values in the list
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        final View result;

        // Check if an existing view is being reused, otherwise inflate the view
        MyDependencyAdapter.ViewHolder viewHolder; // view lookup cache stored in tag


        if (convertView == null) {

            viewHolder = new MyDependencyAdapter.ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The row layout is dependency_entry, whatever layout was given to super, because
            // getView builds every row itself.
            convertView = inflater.inflate(R.layout.dependency_entry, parent, false);
            viewHolder.message = (TextView) convertView.findViewById(R.id.tvName);
            result = convertView;
            convertView.setTag(viewHolder);



        } else {
            viewHolder = (MyDependencyAdapter.ViewHolder) convertView.getTag();
            result = convertView;
        }

        try {

            // Text comes from entryList rather than getItem. An out-of-range position is caught,
            // and the row keeps its old text.
            viewHolder.message.setText("-  " + entryList.get(position));


        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;



    }

    // View lookup cache
    private static class ViewHolder {
        TextView message;

    }
}
