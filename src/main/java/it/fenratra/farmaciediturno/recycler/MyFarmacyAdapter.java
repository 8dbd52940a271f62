/*
 * Feeds a RecyclerView with Pharmacy objects from the list given to the constructor:
 * onCreateViewHolder inflates the farmacy layout and wraps it in a FarmacyViewHolder, and
 * onBindViewHolder writes the pharmacy at the given position into it. Tapping a card starts
 * InfoPharmacyActivity with the pharmacy's fields passed as intent extras. The list is stored as
 * given, not copied.
 */
package it.fenratra.farmaciediturno.recycler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.fenratra.farmaciediturno.InfoPharmacyActivity;
import it.fenratra.farmaciediturno.Pharmacy;
import it.fenratra.farmaciediturno.R;

import java.util.List;

public class MyFarmacyAdapter extends RecyclerView.Adapter<FarmacyViewHolder> {
    List<Pharmacy> farmacies;
    Context context;
    SharedPreferences prefs;

    public MyFarmacyAdapter(List<Pharmacy> farmacies, Context context) {
        this.farmacies = farmacies;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    @Override
    public FarmacyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Passes the parent for layout parameters but attachToRoot false, since RecyclerView
        // attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.farmacy, parent, false);
        return new FarmacyViewHolder(itemView, context);
    }

    @Override
    public void onBindViewHolder(FarmacyViewHolder holder, int position) {
        prefs.getString("prov",null);

        // Final so the click listener below captures this position's pharmacy; a later rebind
        // replaces the listener.
        final Pharmacy pharmacy = farmacies.get(position);
        holder.city.setText(pharmacy.getCity());
        holder.name.setText(pharmacy.getName());
        holder.position.setText(pharmacy.getPosition());
        holder.phone.setText(pharmacy.getPhone());
        final String[] hour = pharmacy.getHours();
        // Only the first hour entry is shown; the whole array goes to the detail screen.
        holder.hours.setText(hour[0]);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keys CITY, NAME, POSITION, PHONE and HOURS are the names the started
                // activity must read them under.
                Intent intent = new Intent(v.getContext(), InfoPharmacyActivity.class);
                intent.putExtra("CITY", pharmacy.getCity());
                intent.putExtra("NAME", pharmacy.getName());
                intent.putExtra("POSITION", pharmacy.getPosition());
                intent.putExtra("PHONE", pharmacy.getPhone());
                intent.putExtra("HOURS", pharmacy.getHours());
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return (this.farmacies==null ? -1 : this.farmacies.size());
    }
}
