/*
 * Callbacks that supply a profile name, report an exercise removal and accept a
 * DragDropExercisesFragment.
 */
package se.norroren.gymtracker.profile;

public interface SortExercisesFragmentListener {
    public String getProfileName();

    public void exerciseRemoved();

    public void callMeLater(DragDropExercisesFragment caller);
}
