/*
 * Adapts a list of navigation drawer items into rows, each showing an icon, a title and an
 * optional counter. The highlighted entry is a ViewType, not a row, so getView compares it with
 * the ViewType that getViewType returns for each position. highlight and
 * clearEditScheduleHighlight change that value and call notifyDataSetChanged, so the list rebuilds
 * its rows and the pulse animation moves to the new entry. Items flagged as not visible keep their
 * position and are only collapsed.
 */
package se.norroren.gymtracker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.norroren.gymtracker.R;
import se.norroren.gymtracker.main.GymTrackerActivity.ViewType;
import se.norroren.gymtracker.model.NavDrawerItem;

public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * The entry whose row pulses, or null when no row is highlighted.
     */
    private ViewType highlightedView;

    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the item list keeps its
        // order.
        return position;
    }

    public void highlight(ViewType viewType)
    {
        this.highlightedView = viewType;
        notifyDataSetChanged();
    }

    /**
     * Clears the highlight only when it is EDIT_SCHEDULE, so a highlight on any other entry stays
     * in place.
     */
    public void clearEditScheduleHighlight()
    {
        if (highlightedView == ViewType.EDIT_SCHEDULE)
        {
            this.highlightedView = null;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a layout is inflated only when the list has no old row to reuse.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
        }

        RelativeLayout listItemContainer = (RelativeLayout) convertView.findViewById(R.id.listItemContainer);

        // A recycled row may still carry the pulse from another position, so the else branch
        // clears it. The pulse restarts each time the highlighted row is rebound.
        if (highlightedView != null && ViewType.getViewType(position) == highlightedView)
        {
            Animation pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_pulse);
            listItemContainer.startAnimation(pulseAnimation);
        }
        else {
            listItemContainer.clearAnimation();
        }

        ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
        TextView txtCount = (TextView) convertView.findViewById(R.id.counter);

        NavDrawerItem item = navDrawerItems.get(position);

        // Hidden items still count in getCount and keep their position, so the mapping from
        // position to ViewType does not shift. Only the row's view is collapsed with GONE.
        if (item.isItemVisible()){
            convertView.setVisibility(View.VISIBLE);
        }
        else {
            convertView.setVisibility(View.GONE);
        }

        imgIcon.setImageResource(item.getIcon());
        txtTitle.setText(item.getTitle());

        // The counter is set only when it is shown, so a hidden counter may keep stale text from a
        // recycled row.
        if (item.getCounterVisibility()){
            txtCount.setText(item.getCount());
            txtCount.setVisibility(View.VISIBLE);
        }else{
            txtCount.setVisibility(View.GONE);
        }

        return convertView;
    }

}
