/*
 * Shows the results of a store activity's votes. The activity id from the arguments is posted to
 * the vote endpoint, and the JSON reply fills in the voter count and one inflated card per vote.
 * Each card lists its options, and each option's bar and percentage come from matching its id
 * against the reply's voteResults array, scaled by the total voter count. The card builders read
 * votes, voteResults and voterCount, which are set only by a successful reply, and the inflater,
 * which is saved in onCreateView.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.asyncTask.HttpAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * 查看投票
 */
public class FragmentVoteView extends BaseFragment {
	private TextView tvVoterCount;
	private LinearLayout llVoteContainer;

	private String storeActivityId;
	private JSONArray votes;
	/**
	 * Total number of voters, used as the bar maximum and as the percentage denominator; it is 0
	 * when the reply leaves it out.
	 */
	private Integer voterCount;
	private LayoutInflater inflater;
	/**
	 * Rows pairing an optionId with a count; findVoteResultCount searches it linearly for each
	 * option.
	 */
	private JSONArray voteResults;

	/**
	 * Used by the framework when it recreates the fragment; the id comes back from the arguments.
	 */
	public FragmentVoteView() {
	}

	/**
	 * The activity id is kept in the arguments until init() runs, which sends it as the request
	 * parameter.
	 */
	public FragmentVoteView(String storeActivityId) {
		super();
		Bundle arguments = new Bundle();
		arguments.putString("storeActivityId", storeActivityId);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so that addVote and addOption can inflate card and option layouts later, when the
		// network reply arrives.
		this.inflater = inflater;
		mView = inflater.inflate(R.layout.fragment_vote_view, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initViews() {
		tvVoterCount = (TextView) findViewById(R.id.voter_count);
		llVoteContainer = (LinearLayout) findViewById(R.id.ll_vote_container);
	}

	@Override
	protected void initEvents() {
	}

	@Override
	protected void init() {
		storeActivityId = getArguments().getString("storeActivityId");
		loadData(storeActivityId);
	}

	private void loadData(String storeActivityId) {
		showLoadingDialog("正在读取数据...");
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
			@Override
			protected void onPostExecute(HttpResult result) {
				// The dialog is hidden before the status check, so it closes on failure as well as
				// on success.
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode() == 200) {
					logWarn(result.getData());
					JSONObject obj = JSON.parseObject(result.getData());
					voterCount = obj.getInteger("voterCount");
					
					// A missing voterCount becomes 0, so every bar gets a maximum of 0 and every
					// percentage is hidden.
					if (voterCount == null)
						voterCount = 0;
					
					tvVoterCount.setText(""+String.valueOf(voterCount));
					
					votes = obj.getJSONArray("votes");
					voteResults = obj.getJSONArray("voteResults");
					// Cards are appended in the order of the votes array, and each call inflates
					// and binds one card.
					for (int i = 0; i < votes.size(); i++) {
						addVote(votes.getJSONObject(i));
					}
				} else
					showShortToast("读取投票数据失败");
			}
		};

		String url = "http://api.example:8616/crmVote/getStoreActivityVoteAndResult.action";

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("storeActivityId", storeActivityId);

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}

	@SuppressLint("InflateParams")
	private void addVote(JSONObject vote) {
		View voteView = inflater.inflate(R.layout.layout_vote_view, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Top margin of 5 dp converted to pixels by the screen density, for example 10 px at
		// density 2.0.
		int margin = (int) (5 * mDensity);
		lp.setMargins(0, margin, 0, 0);
		voteView.setLayoutParams(lp);
		bindVoteToView(vote, voteView);
		llVoteContainer.addView(voteView);
	}

	private void bindVoteToView(JSONObject vote, View voteView) {
		// The vote JSON is attached as the view's tag, so the card's data can be recovered from
		// the view.
		voteView.setTag(vote);

		TextView tvVoteTitle = (TextView) voteView
				.findViewById(R.id.vote_title);
		tvVoteTitle.setText(vote.getString("title"));

		LinearLayout llVoteOptionContainer = (LinearLayout) voteView
				.findViewById(R.id.ll_vote_option_container);
		JSONArray options = vote.getJSONArray("options");
		// A vote without an options array still gets a card that shows only its title.
		if (options != null) {
			for (int i = 0; i < options.size(); i++) {
				addOption(options.getJSONObject(i), llVoteOptionContainer);
			}
		}
	}

	@SuppressLint("InflateParams")
	private void addOption(JSONObject option, ViewGroup parent) {
		View optionView = inflater.inflate(R.layout.item_vote_option_view,
				null);
		optionView.setTag(option);
		
		TextView etOptionTitle = (TextView) optionView
				.findViewById(R.id.option_title);
		
		ProgressBar pb = (ProgressBar) optionView.findViewById(R.id.progressbar);
		
		// The bar is scaled to the total voters, so its progress is simply the option's raw count.
		pb.setMax(voterCount);
		Integer count = findVoteResultCount(option.getLong("id"));
		// A matching result row without a count field yields null here, and it is shown as 0.
		if (count == null)
			count = 0;
		
		pb.setProgress(count);
		
		TextView tvCount = (TextView) optionView.findViewById(R.id.count);
		tvCount.setText("" + count);
		
		TextView tvPercent = (TextView) optionView.findViewById(R.id.percent);
		// Example: 3 votes out of 8 voters gives 3/8 = 0.375, times 100 is 37.5, truncated to 37%.
		// The percentage is hidden when either number is 0, which also avoids a division by zero.
		if (count > 0 && voterCount > 0) {
			int percent = (int) (((double)count / voterCount) * 100);
			tvPercent.setText(percent+"%");
		} else
			tvPercent.setVisibility(View.GONE);
		
		etOptionTitle.setText(option.getString("title"));
		parent.addView(optionView);
	}

	/**
	 * Returns the count of the first voteResults row whose optionId equals the given id, and 0
	 * when no row matches; equals is used because both ids are boxed Longs.
	 */
	private Integer findVoteResultCount(Long optionId) {
		for (int i = 0; i < voteResults.size(); i++) {
			JSONObject obj = voteResults.getJSONObject(i);
			Long oid = obj.getLong("optionId");
			if (optionId.equals(oid))
				return obj.getInteger("count");
		}
		return 0;
	}
}
