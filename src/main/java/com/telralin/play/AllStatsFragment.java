/*
 * Shows a list of Score records, handed in at creation, in a ListView backed by
 * ShowStatsListAdapter, and shows a message view instead when the list is null or empty.
 * newInstance stores the list as a serializable argument under "scores", and onCreateView reads it
 * back under the same key. The fragment therefore has to be created through newInstance, or
 * getArguments() has nothing to read. Item clicks reach onItemClick but do nothing.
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

public class AllStatsFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	Context context;
	ShowStatsListAdapter showStatsListAdapter;

	ArrayList<Score> scoreStatsList;

	// newInstance constructor for creating fragment with arguments
	public static final AllStatsFragment newInstance(
			ArrayList<Score> scoreArrayList) {
		AllStatsFragment f = new AllStatsFragment();
		Bundle bundle = new Bundle();
		// The list goes into the arguments Bundle rather than a field, so it is restored along
		// with the fragment when the system recreates it.
		bundle.putSerializable("scores", scoreArrayList);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Installs a process-wide handler each time the view is created, so uncaught exceptions on
		// any thread go to MyExceptionHandler along with SplashActivity.
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(
				getActivity(), SplashActivity.class));

		context = getActivity();

		scoreStatsList = (ArrayList<Score>) getArguments().getSerializable(
				"scores");

		View v = inflater.inflate(R.layout.fragment_stats, container, false);

		showStatsListAdapter = new ShowStatsListAdapter(context, scoreStatsList);
		ListView statsLv = (ListView) v.findViewById(R.id.lv_stats);
		TextView errorMsg=(TextView)v.findViewById(R.id.textView);
		// Set the adapter
		statsLv.setAdapter(showStatsListAdapter);
		statsLv.setOverScrollMode(View.OVER_SCROLL_NEVER);
		statsLv.setOnItemClickListener(this);

		showStatsListAdapter.notifyDataSetChanged();
		
		Utils.setFont(context, errorMsg);
		
		// Null and empty are handled alike: a list of zero scores leaves the ListView without rows
		// and errorMsg visible.
		if(scoreStatsList ==null || scoreStatsList.isEmpty())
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
