/*
 * Binds Pharmacy objects to list rows through ArrayAdapter, inflating the row layout given to the
 * constructor. Rows are recycled: a newly inflated view has its TextViews and CardView looked up
 * once and cached in a ViewHolder stored as the view's tag, and a reused view gets that holder
 * back from the tag. Each bind writes the item's fields into the cached views and installs click
 * listeners that only log.
 */
package it.fenratra.farmaciediturno.list;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import it.fenratra.farmaciediturno.Pharmacy;
import it.fenratra.farmaciediturno.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomAdapterFarmacy extends ArrayAdapter<Pharmacy> {

    /**
     * Cache of one row's child views, filled once when that row is inflated.
     */
    private class ViewHolder {
        public TextView city;
        public TextView name;
        public TextView position;
        public TextView hours;
        public TextView phone;
        public CardView cardView;
    }

    private int layoutResourceId;
    private Context mainActivity;
    /**
     * Overwritten with the current item on every getView call, so it only holds the last bound
     * pharmacy.
     */
    private Pharmacy pharmacy;

    public CustomAdapterFarmacy(Context context, int resorce, List<Pharmacy> objects) {
        super(context, resorce, objects);
        mainActivity = context;
        layoutResourceId = resorce;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewOptimize(position, convertView, parent);
    }

    private View getViewOptimize(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout attributes on the row's root are not applied
            // against the list.
            convertView = inflater.inflate(layoutResourceId, null);

            viewHolder = new ViewHolder();
            viewHolder.city = (TextView) convertView.findViewById(R.id.city);
            viewHolder.name = (TextView) convertView.findViewById(R.id.farmacy_name);
            viewHolder.position = (TextView) convertView.findViewById(R.id.position);
            viewHolder.phone = (TextView) convertView.findViewById(R.id.phone);
            viewHolder.hours = (TextView) convertView.findViewById(R.id.spinner_hour);
            viewHolder.cardView=(CardView) convertView.findViewById(R.id.cardView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        pharmacy = getItem(position);
        viewHolder.city.setText(pharmacy.getCity());
        viewHolder.name.setText(pharmacy.getName());
        viewHolder.position.setText(pharmacy.getPosition());
        viewHolder.phone.setText(pharmacy.getPhone());
        String[] hour = pharmacy.getHours();
        // Only the first entry of the hours array is shown; an empty array would throw here.
        viewHolder.hours.setText(hour[0]);

        // Listeners are set on every bind, replacing those left from the row's previous item.
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the card itself, so the city TextView is found inside it to log its text.
                Log.d("click city",(String) ((TextView)v.findViewById(R.id.city)).getText());
            }
        });

        viewHolder.city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("click city",(String) ((TextView)v).getText());
            }
        });

        return convertView;
    }

    private SpinnerAdapter getAdapter(String[] hour){
        List<String> listHours = new ArrayList<>();
        Collections.addAll(listHours,hour);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                mainActivity.getApplicationContext(),
                android.R.layout.simple_spinner_item,
                listHours);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
