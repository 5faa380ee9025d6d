/*
 * Shows the votes of one store activity, each with its options and their tallies, as fetched from
 * the server. onCreate reads the storeActivityId extra and calls loadData, whose background
 * request fills voterCount, votes and voteResults. Its UI-thread callback then inflates one card
 * per vote, with one row per option. Option rows read voterCount and voteResults, so cards may
 * only be built after the response has been parsed.
 */
package com.jalralor.crm.activity;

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
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class VoteView extends BaseActivity{
	
	private LayoutInflater inflater;
	private LinearLayout llVoteContainer;
	private JSONArray votes;
	private JSONArray voteResults;
	private TextView tvVoterCount;
	private Integer voterCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote_view);
		inflater = LayoutInflater.from(this);
		initViews();
		initEvents();
		// Without extras no request is made and the container stays empty.
		Bundle bundle = VoteView.this.getIntent().getExtras();
		if (bundle!=null) {
			String storeActivityId = bundle.getString("storeActivityId");
			loadData(storeActivityId);
		}
	}
	@Override
	protected void initViews() {
		tvVoterCount = (TextView)findViewById(R.id.voter_count);
		llVoteContainer = (LinearLayout)findViewById(R.id.ll_vote_container);
	}
	@Override
	protected void initEvents() {
	}
	
	private void loadData(final String storeActivityId){
		showLoadingDialog("正在读取数据...");
		// onPostExecute runs on the UI thread, so views can be changed here. The dialog is hidden
		// first so it also closes on failure.
		HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks){
			@Override
			protected void onPostExecute(HttpResult result) {
				hideLoadingDialog();
				super.onPostExecute(result);
				if (result.getStatusCode()==HttpURLConnection.HTTP_OK) {
					logWarn(result.getData());
					JSONObject obj = JSON.parseObject(result.getData());
					voterCount = obj.getInteger("voterCount");
					// A missing voterCount becomes 0. Every option bar then has max 0 and every
					// percent label is hidden.
					if (voterCount==null) {
						voterCount = 0;
					}
					tvVoterCount.setText(""+String.valueOf(voterCount));
					votes = obj.getJSONArray("votes");
					voteResults = obj.getJSONArray("voteResults");
					for (int i = 0; i < votes.size(); i++) {
						addVote(votes.getJSONObject(i));
					}
				}else{
					showShortToast("读取投票数据失败");
				}
			}
		};
		String url = "http://shop.example:8616/crmVote/getStoreActivityVoteAndResult.action";
		Map<String, String> requestParams = new HashMap<String,String>();
		requestParams.put("storeActivityId", storeActivityId);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new HttpAsyncTask.HttpRequestParam(url, requestParams));
	}
	
	@SuppressLint("InflateParams")
	private void addVote(JSONObject vote){
		View voteView = inflater.inflate(R.layout.layout_vote_view, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Converts 5 dp of top spacing between cards to pixels; for example, a density of 2.0
		// gives 10 px.
		int margin = (int)(5*mDensity);
		lp.setMargins(0, margin, 0, 0);
		voteView.setLayoutParams(lp);
		bindVoteToView(vote,voteView);
		llVoteContainer.addView(voteView);
	}
	
	private void bindVoteToView(JSONObject vote,View voteView){
		voteView.setTag(vote);
		TextView tvVoteTitle = (TextView)voteView.findViewById(R.id.vote_title);
		tvVoteTitle.setText(vote.getString("title"));
		LinearLayout llVoteOptionContainer = (LinearLayout) voteView
				.findViewById(R.id.ll_vote_option_container);
		JSONArray options = vote.getJSONArray("options");
		// A vote with no options shows only its title.
		if (options!=null) {
			for (int i = 0; i < options.size(); i++) {
				addOption(options.getJSONObject(i), llVoteOptionContainer);
			}
		}
	}
	
	@SuppressLint("InflateParams")
	private void addOption(JSONObject option,ViewGroup parent){
		View optionView = inflater.inflate(R.layout.item_vote_option_view, null);
		optionView.setTag(option);
		TextView etOptionTitle = (TextView) optionView.findViewById(R.id.option_title);
		ProgressBar pb = (ProgressBar)optionView.findViewById(R.id.progressbar);
		// The bar's maximum is the total number of voters, so each bar shows the option's count
		// out of all voters.
		pb.setMax(voterCount);
		Integer count = findVoteResultCount(option.getLong("id"));
		// findVoteResultCount returns null when the matching result entry has no count.
		if (count==null) {
			count=0;
		}
		pb.setProgress(count);
		TextView tvCount = (TextView)optionView.findViewById(R.id.count);
		tvCount.setText(""+count);
		TextView tvPercent = (TextView)optionView.findViewById(R.id.percent);
		if (count>0&&voterCount>0) {
			// The percentage is truncated toward zero; for example, 2 of 3 voters gives 66%.
			int percent = (int)(((double)count/(double)voterCount)*100);
			tvPercent.setText(percent+"%");
		}else{
			tvPercent.setVisibility(View.GONE);
		}
		etOptionTitle.setText(option.getString("title"));
		parent.addView(optionView);
	}
	
	/**
	 * Scans voteResults in order and returns the count of the first entry whose optionId equals
	 * the given id. It returns 0 when no entry matches.
	 */
	private Integer findVoteResultCount(Long optionId){
		for (int i = 0; i < voteResults.size(); i++) {
			JSONObject obj = voteResults.getJSONObject(i);
			Long oid = obj.getLong("optionId");
			if (optionId.equals(oid)) {
				return obj.getInteger("count");
			}
		}
		return 0;
	}
	
}
