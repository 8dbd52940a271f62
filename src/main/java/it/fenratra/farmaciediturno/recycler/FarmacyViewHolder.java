/*
 * Holds the child views of one RecyclerView row so MyFarmacyAdapter can fill them without repeated
 * lookups.
 */
package it.fenratra.farmaciediturno.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.fenratra.farmaciediturno.R;

public class FarmacyViewHolder extends RecyclerView.ViewHolder {

    /**
     * Protected so the adapter in the same package can set their text directly.
     */
    protected TextView city;
    protected TextView name;
    protected TextView position;
    protected TextView phone;
    protected TextView hours;
    protected CardView cardView;

    protected SharedPreferences prefs;

    /**
     * Looks up each TextView once by id; the root itemView is cast to CardView, so the inflated
     * layout's root must be a CardView or construction throws ClassCastException.
     */
    public FarmacyViewHolder(View itemView, Context context) {
        super(itemView);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        prefs.getString("prov",null);
        this.city = (TextView) itemView.findViewById(R.id.city);
        this.name = (TextView) itemView.findViewById(R.id.farmacy_name);
        this.position = (TextView) itemView.findViewById(R.id.position);
        this.phone = (TextView) itemView.findViewById(R.id.phone);
        this.hours = (TextView) itemView.findViewById(R.id.spinner_hour);
        this.cardView = (CardView)itemView;

    }
}
