/*
 * Shows a list of SpeedTest records as rows inflated from record_row, one row per list entry. Each
 * row shows the date, the location, and one line with ping, download and upload. The adapter keeps
 * the list it was given, so the rows change only after the adapter is notified.
 */
package i.fst.myspeedtest;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {
    private ArrayList<SpeedTest> speedValues;
    private Context context;

    public RecyclerViewAdapter(ArrayList<SpeedTest> speedValues, Context context) {
        this.speedValues = speedValues;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false gives the row layout params from the parent and leaves attaching it
        // to the RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.record_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SpeedTest speedTest = speedValues.get(position);
        holder.date.setText(speedTest.getDate());
        holder.location.setText(speedTest.getLocation());
        // Values appear as stored, with no units added; e.g. ping "18 ms" gives "Ping 18 ms
        // Download ...". A null field prints as null.
        holder.values.setText("Ping " + speedTest.getPing() + "   Download " + speedTest.getDownload() + "   Upload " + speedTest.getUpload());
    }

    @Override
    public int getItemCount() {
        return speedValues.size();
    }

    /**
     * Finds the three text views once per inflated row, so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView date, location, values;

        public ViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.date);
            location = (TextView) itemView.findViewById(R.id.location);
            values = (TextView) itemView.findViewById(R.id.values);
        }
    }
}
