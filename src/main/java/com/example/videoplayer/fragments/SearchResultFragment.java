/*
 * Inflates the search result layout and sets up its RecyclerView with a vertical linear layout
 * manager. No adapter is attached here, so the list shows nothing until one is set on resultsView.
 */
package com.example.videoplayer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.techappdeveloper.musicplayer.R;

public class SearchResultFragment extends Fragment {
    Context context;
    /**
     * Package-private, so classes in the same package can reach it directly.
     */
    RecyclerView resultsView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which runs after onAttach and uses it to build the layout
        // manager.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_result, container, false);
        resultsView = root.findViewById(R.id.rvSearchResult);
        // Fixed size means adapter changes do not make the RecyclerView's own dimensions change.
        resultsView.setHasFixedSize(true);
        resultsView.setLayoutManager(new LinearLayoutManager(context));

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
