package com.vg.tipcharge.ui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.vg.tipcharge.R;
import com.vg.tipcharge.io.FavoriteTask;
import com.vg.tipcharge.io.ResultListener;
import com.vg.tipcharge.ui.TipMapActivity;
import com.vg.tipcharge.ui.elems.CustomToast;
import com.vg.tipcharge.ui.elems.FavoriteToggleListener;
import com.vg.tipcharge.ui.elems.FavoritesAdapter;
import com.vg.tipcharge.ui.helpers.MapOverlayManager;
import com.vg.tipcharge.ui.model.TipOverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's favorites, loaded by FavoritesTask. The animator's children are 0 for loading,
 * 1 for the empty view and 2 for the list; onCreateView always starts on child 0.
 */
public class FavoritesFragment extends Fragment implements AdapterView.OnItemClickListener, ResultListener, FavoriteToggleListener {

    private ViewAnimator animator;

    private ListView listView;
    private FavoritesAdapter adapter;

    /**
     * Survives view re-creation on the same instance. A non-null task in onActivityCreated() means a load already
     * started, so its outcome is replayed rather than fetched again.
     */
    private FavoritesTask loadTask;

    /**
     * Switches to one of the adapter views
     * that indicates the state of the results.
     */
    @SuppressWarnings("unchecked")
    void showResults(int result, List items) {
        // Display the list if the task
        // finishes successfully and the results
        // list is not empty.
        if (result == 1 && !items.isEmpty()) {
            // Items are appended, not replaced. This relies on onActivityCreated() binding a fresh, empty adapter
            // before any replay, so a replayed result does not duplicate rows.
            animator.setDisplayedChild(2);
            // Populate the favorites listview.
            for (final TipOverlayItem item : (List<TipOverlayItem>) items) {
                adapter.add(item);
            }
            adapter.notifyDataSetChanged();
        }
        // Display the empty view if the
        // results list is empty.
        else if (items.isEmpty()) {
            animator.setDisplayedChild(1);
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // Notify the user that the favorites list
        // couldn't be populated and close the screen.
        if (result != 1) {
            // Any result other than 1 shows the toast and finishes the activity, even when the
            // empty view was just shown.
            CustomToast.makeToast(getActivity(),
                    getString(R.string.fragment_charger_conn_error), Toast.LENGTH_SHORT)
                    .show();
            getActivity().finish();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                                   ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_layout,
                container, false);
        animator = (ViewAnimator) view.findViewById(R.id.switcher);
        listView = (ListView) view.findViewById(R.id.favoritesListView);
        animator.setDisplayedChild(0);
        return view;
    }

    @Override
    public final void onFavoriteToggled(int position, boolean isChecked) {
        TipOverlayItem item = (TipOverlayItem) adapter.getItem(position);
        // The task is not kept; it reports back through onResult because this fragment is passed
        // as its ResultListener.
        new FavoriteTask(getActivity(), this, item, isChecked);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Results 1 and 20 only redraw the list, and 21 and 0 close the screen. Any other code is
     * ignored.
     */
    @Override
    public final void onResult(int result) {
        // Refresh the list for these results.
        if (result == 1
                || result == 20) {
            adapter.notifyDataSetChanged();
        }
        // Finish the activity for these results.
        if (result == 21
                || result == 0) {
            getActivity().finish();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Create a new adapter and bind it to the list view.
        adapter = new FavoritesAdapter(getActivity(), new ArrayList<TipOverlayItem>(), this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (loadTask == null) {
            loadTask = new FavoritesTask(this);
            loadTask.execute();
        } else {
            if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                try {
                    // get() does not block here because the task has already finished. If it
                    // throws, the loading view from onCreateView stays up.
                    showResults(loadTask.get(), loadTask.getItems());
                } catch (final Exception e) {
                    // Ignored.
                }
            } else if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                // Show the loading view while the task is running.
                animator.setDisplayedChild(0);
            }
        }
    }

    @Override
    public void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent,
                            View view, int position, long id) {
        // Show the selected favorite on the map.
        final Intent intent = new Intent(getActivity(), TipMapActivity.class);
        // The selection is stored before the map starts so the map can read it. CLEAR_TOP brings
        // back an existing TipMapActivity in this task and closes anything above it.
        MapOverlayManager.setSelection(null,
                (TipOverlayItem) adapter.getItem(position));
        intent.setAction("com.vg.tipcharge.ui.helpers.MAP_FAVORITES");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
    }
}
