package se.norroren.gymtracker.history;

import android.support.v4.app.Fragment;

/**
 * Shows the active profile's finished workouts of one exercise as a line graph.
 */
public class HistoryGraphFragment extends Fragment {
}
