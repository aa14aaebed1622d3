/*
 * Draws each FinishedMatch as a history_row view. Each row shows both players' names, ratings and
 * rating changes, the start and end dates, and a Win/Lose/Draw label for each side taken from the
 * result reason. It also shows a move count worked out from the comma-separated move list. It
 * wraps the array it is given, so History can change slots in place and call notifyDataSetChanged
 * to show them.
 */
package vs.shelion.elochess;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HistoryAdapter extends ArrayAdapter<FinishedMatch>{
    private final Context context;
    /**
     * The same array reference History fills. It has ten entries there, so the list always shows
     * ten rows, with empty slots drawn blank.
     */
    private final FinishedMatch[] values;

    public HistoryAdapter(Context context, FinishedMatch[] values) {
        // super gets the array so ArrayAdapter knows the row count; the reference kept here is
        // what getView reads.
        super(context, R.layout.history_row, values);
        this.context = context;
        this.values = values;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Log.d("HistoryAdapter", "Starting getView with position " + Integer.toString(position));

        // Only the first ten positions are drawn; any other position returns convertView
        // unchanged. A new row is inflated on each call, and the passed convertView is not reused.
        if (position < 10) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_row, parent, false);
            TextView nameWhite = (TextView) convertView.findViewById(R.id.playerWhite);
            // The fields are strings, so each value is shown exactly as received, with no number
            // formatting.
            nameWhite.setText(values[position].playerwhite);
            TextView nameBlack = (TextView) convertView.findViewById(R.id.playerBlack);
            nameBlack.setText(values[position].playerblack);
            TextView eloWhite = (TextView) convertView.findViewById(R.id.eloWhite);
            eloWhite.setText(values[position].elowhite);
            TextView eloBlack = (TextView) convertView.findViewById(R.id.eloBlack);
            eloBlack.setText(values[position].eloblack);
            TextView deltaWhite = (TextView) convertView.findViewById(R.id.ELODeltaWhite);
            deltaWhite.setText(values[position].elowhitechange);
            TextView deltaBlack = (TextView) convertView.findViewById(R.id.ELODeltaBlack);
            deltaBlack.setText(values[position].eloblackchange);
            TextView startDate = (TextView) convertView.findViewById(R.id.HstartDate);
            startDate.setText(values[position].startdate);
            TextView endDate = (TextView) convertView.findViewById(R.id.HendDate);
            endDate.setText(values[position].enddate);
            TextView resultWhite = (TextView) convertView.findViewById(R.id.WLWhite);
            TextView resultBlack = (TextView) convertView.findViewById(R.id.WLBlack);
            try {
                // Only the first letter of winreason decides the result: "w" gives White the win,
                // "b" gives Black the win, and anything else ("dd", "ds") is a draw. An empty
                // winreason, as in an unfilled slot, makes substring throw, and both results stay
                // blank.
                if (values[position].winreason.substring(0, 1).equals("w")) {
                    resultWhite.setText("Win");
                    resultBlack.setText("Lose");

                } else if (values[position].winreason.substring(0, 1).equals("b")) {
                    resultBlack.setText("Win");
                    resultWhite.setText("Lose");

                } else {
                    resultWhite.setText("Draw");
                    resultBlack.setText("Draw");
                }
            }catch (Exception e){
                Log.e("HistoryAdapter","Error: " + e.toString());
                resultWhite.setText("");
                resultBlack.setText("");
            }
            // number of moves: one more than the commas in the move list, none when it is empty
            String tempString = values[position].moves;
            // Example: "e4,e5,Nf3" has two commas and shows 3, while a lone "e4" has none and
            // shows 1.
            int count = tempString.length() - tempString.replace(",","").length();
            // An empty move list has no commas, so count is already 0 and the else branch leaves
            // it there.
            if (!tempString.isEmpty()){
                count++;
            }
            else if (count == 0 && tempString.isEmpty()){
                count = 0;
            }

            TextView TVMoves = (TextView) convertView.findViewById(R.id.tvmoves);
            TVMoves.setText(Integer.toString(count));

        }
        return convertView;
    }
}
