/*
 * Lists a Score list, handed in at creation, through ShowStatsListAdapter in the stats layout. It
 * shows a message view when the list is null or empty and hides it otherwise. newInstance puts the
 * list into the arguments under "scores", and onCreateView casts it back from there, so the
 * fragment has to be made through newInstance. Item clicks reach onItemClick, which does nothing.
 */
package com.telralin.play;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telralin.R;
import com.telralin.SplashActivity;
import com.telralin.utils.MyExceptionHandler;
import com.telralin.utils.Utils;

import java.util.ArrayList;

public class FriendsStatsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	Context context;
	ShowStatsListAdapter showStatsListAdapter;

	ArrayList<Score> friendsStatsList;

	// newInstance constructor for creating fragment with arguments
	public static final FriendsStatsFragment newInstance(
			ArrayList<Score> friendsArrayList) {
		FriendsStatsFragment f = new FriendsStatsFragment();
		Bundle bundle = new Bundle();
		// Stored as an argument so the list survives fragment recreation, under the same key that
		// onCreateView reads.
		bundle.putSerializable("scores", friendsArrayList);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Replacing the default handler affects the whole process, not just this fragment, and it
		// runs again on every view creation.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
				getActivity(), SplashActivity.class));

		context = getActivity();

		friendsStatsList = (ArrayList<Score>) getArguments().getSerializable(
				"scores");

		View v = inflater.inflate(R.layout.fragment_stats, container, false);

		 showStatsListAdapter = new ShowStatsListAdapter(context, friendsStatsList);
		 ListView statsLv = (ListView) v.findViewById(R.id.lv_stats);
		 TextView errorMsg=(TextView)v.findViewById(R.id.textView);
		// Set the adapter
		 statsLv.setAdapter(showStatsListAdapter);
		 statsLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		 statsLv.setOnItemClickListener(this);
		 
		 // Asks the list to redraw from the adapter's current data right after it is attached.
		 showStatsListAdapter.notifyDataSetChanged();

		Utils.setFont(context, errorMsg);
		
		// A null list and an empty list both leave the ListView with no rows and show errorMsg in
		// its place.
		if(friendsStatsList ==null || friendsStatsList.isEmpty())
		{
			errorMsg.setVisibility(View.VISIBLE);
		}else
		{
			errorMsg.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}
