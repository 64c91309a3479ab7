/*
 * Shows city names as a row of chips with exactly one highlighted, tracked by index in
 * selectedPosition. onBindViewHolder delegates to bindChip, which styles each chip as selected or
 * unselected and wires its click to onChipClicked. That handler moves the selection, rebinds the
 * affected chips and then reports the city and its position to the listener. setCities swaps the
 * whole list and resets the selection.
 */
package app.agents;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasalio.fadi.tahweelpro.R;

import java.util.List;


public class CityChipAdapter extends RecyclerView.Adapter<CityChipAdapter.ChipHolder> {

  private List<String> cities;
  /**
   * Index into cities of the highlighted chip; starts at the first entry, and setCities puts it
   * back there.
   */
  private int selectedPosition = 0;
  private Context context;

  private CityClickListener listener;

  public interface CityClickListener {
    void onCityClick(String city, int position);
  }

  // ViewHolder
  static class ChipHolder extends RecyclerView.ViewHolder {
    TextView cityName;

    ChipHolder(View itemView) {
      super(itemView);
      cityName = itemView.findViewById(R.id.txtCityName);
    }
  }

  // Constructor
  public CityChipAdapter(List<String> cities, Context context, CityClickListener listener) {
    this.cities = cities;
    this.context = context;
    this.listener = listener;
  }

  @Override
  public ChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(context)
            .inflate(R.layout.item_city_chip, parent, false);
    return new ChipHolder(view);
  }

  @Override
  public void onBindViewHolder(ChipHolder holder, int position) {
    bindChip(holder, position);
  }

  public void bindChip(ChipHolder holder, int position) {
    String city = cities.get(position);
    holder.cityName.setText(city);

    if (position == selectedPosition) {
      // Selected state
      holder.cityName.setBackgroundResource(R.drawable.chip_selected);
      holder.cityName.setTextColor(ContextCompat.getColor(context, R.color.White));
    } else {
      // Unselected state
      holder.cityName.setBackgroundResource(R.drawable.chip_unselected);
      holder.cityName.setTextColor(ContextCompat.getColor(context, R.color.Black));
    }

    // The lambda captures the holder rather than position, so a click reads the holder's adapter
    // position at click time, not the position it was bound at.
    holder.itemView.setOnClickListener(v -> onChipClicked(holder, city));
  }

  private void onChipClicked(ChipHolder holder, String city) {
    int prevSelected = selectedPosition;
    selectedPosition = holder.getAdapterPosition();

    // Rebinding both positions restores the old chip to the unselected style and gives the new one
    // the selected style; clicking the selected chip again rebinds that one position twice.
    notifyItemChanged(prevSelected);
    notifyItemChanged(selectedPosition);

    if (listener != null) {
      listener.onCityClick(city, selectedPosition);
    }
  }

  @Override
  public int getItemCount() {
    return cities.size();
  }

  // Call this to update the cities list externally
  public void setCities(List<String> newCities) {
    this.cities = newCities;
    // The old index may not exist in the new list, so selection returns to the first entry.
    selectedPosition = 0;
    notifyDataSetChanged();
  }
}
