/*
 * Lets a user answer the votes of one store activity and submit them. init reads the activity id
 * from the arguments and requests the vote list. Each vote in the reply becomes a titled block
 * with one row per option, and the vote and option JSON objects are kept as view tags.
 * Single-choice votes show radio buttons that are kept mutually exclusive by hand, and other votes
 * show check boxes. On the vote button, getVoteResults turns the tags and checked states into
 * voteId/optionId pairs, and submit posts them and tells the host activity on success.
 */
package com.jalralor.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseFragment;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.enums.VoteType;

import java.util.HashMap;
import java.util.Map;

public class FragmentVoteSelect extends BaseFragment implements View.OnClickListener {
    private ScrollView scrollView;

    /**
     * Holds one inflated block per vote, in reply order; getVoteResults reads the blocks back from
     * here.
     */
    private LinearLayout llVoteContainer;
    private Button btnVote;

    private String storeActivityId;

    /**
     * Kept from onCreateView because the vote and option rows are inflated later, when the vote
     * list arrives.
     */
    private LayoutInflater inflater;

    /**
     * Used by the framework when it recreates the fragment; the id comes back from the arguments.
     */
    public FragmentVoteSelect() {
    }

    /**
     * The activity id is fixed at construction, kept in the arguments, and used once, when init
     * loads the votes.
     */
    public FragmentVoteSelect(String storeActivityId) {
        // Stored in the arguments rather than in a field, so the id is still found when the
        // fragment is recreated through the no-argument constructor.
        Bundle arguments = new Bundle();
        arguments.putString("storeActivityId", storeActivityId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        mView = inflater.inflate(R.layout.fragment_vote_select, container, false);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        llVoteContainer = (LinearLayout) findViewById(R.id.ll_vote_container);
        btnVote = (Button) findViewById(R.id.btn_vote);
    }

    @Override
    protected void initEvents() {
        btnVote.setOnClickListener(this);
    }

    @Override
    protected void init() {
        // Read here rather than in the constructor so that it works for both constructors.
        storeActivityId = getArguments().getString("storeActivityId");
        loadStoreAcitivityVotes(storeActivityId);
    }

    @Override
    public void onClick(View v) {
        if (v == btnVote) {
            // Null means some vote has no choice; getVoteResults has already scrolled to that vote
            // and shown a prompt, so nothing is sent.
            JSONArray voteResults = getVoteResults();
            if (null != voteResults) {
                submit(voteResults);
            }
        }
    }

    private void loadStoreAcitivityVotes(String storeActivityId) {
        showLoadingDialog("正在读取数据...");

        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpResult result) {
                hideLoadingDialog();

                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    // The body is read as a JSON array of votes, and each vote becomes a block
                    // appended in order.
                    JSONArray votes = JSONArray.parseArray(result.getData());
                    for (int i = 0; i < votes.size(); i++) {
                        addVote(votes.getJSONObject(i));
                    }
                } else {
                    showShortToast("读取投票数据失败");
                }
            }
        };

        String url = "http://api.example:8616/crmVote/getStoreActivityVoteList.action";
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("storeActivityId", storeActivityId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
    }

    private void submit(JSONArray voteResults) {
        showLoadingDialog("正在提交投票结果...");

        HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpResult result) {
                hideLoadingDialog();

                super.onPostExecute(result);

                if (result.getStatusCode() == 200) {
                    showShortToast("投票成功");

                    // The host activity is told only if it implements OnVoteSuccessEvent.
                    if (getActivity() instanceof OnVoteSuccessEvent) {
                        ((OnVoteSuccessEvent) getActivity()).onVoteSuccess();
                    }
                } else {
                    showShortToast("投票失败");
                }
            }
        };

        String url = "http://api.example:8616/crmVote/doVote.action";
        Map<String, String> requestParams = new HashMap<>();
        // The whole result array goes as one JSON string parameter, e.g.
        // [{"voteId":7,"optionId":3}].
        requestParams.put("jsonVoteResults", voteResults.toJSONString());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(url, requestParams));
    }

    @SuppressLint("InflateParams")
    private void addVote(JSONObject vote) {
        // Inflated without a parent, so the layout params are set by hand below.
        View voteView = inflater.inflate(R.layout.layout_vote_select, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A top margin of 5 dp converted to pixels; with mDensity 2.0 that is 10 pixels.
        int margin = (int) (5 * mDensity);
        lp.setMargins(0, margin, 0, 0);
        voteView.setLayoutParams(lp);
        bindVoteToView(vote, voteView);
        llVoteContainer.addView(voteView);
    }

    private void bindVoteToView(JSONObject vote, View voteView) {
        // The vote JSON stays on the view so that getVoteResults can take its id.
        voteView.setTag(vote);

        TextView tvVoteTitle = (TextView) voteView.findViewById(R.id.vote_title);
        tvVoteTitle.setText(vote.getString("title"));

        LinearLayout llVoteOptionContainer = (LinearLayout) voteView.findViewById(R.id.ll_vote_option_container);
        JSONArray options = vote.getJSONArray("options");
        final String voteType = vote.getString("type");
        // A vote without an options array gets no rows, and getVoteResults then treats it as
        // unanswered.
        if (null != options) {
            for (int i = 0; i < options.size(); i++) {
                addOption(options.getJSONObject(i), llVoteOptionContainer, voteType);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void addOption(JSONObject option, final ViewGroup parent, final String voteType) {
        // Every row holds both a radio button and a check box, and only the one for the vote type
        // is made visible; that is why getVoteResults can test both.
        View optionView = inflater.inflate(R.layout.item_vote_option_select, null);
        optionView.setTag(option);

        TextView etOptionTitle = (TextView) optionView.findViewById(R.id.option_title);
        final CheckBox cbCheck = (CheckBox) optionView.findViewById(R.id.check);
        final RadioButton rbRadio = (RadioButton) optionView.findViewById(R.id.radio);

        etOptionTitle.setText(option.getString("title"));

        // For a single-choice vote, a tap on the radio itself checks it, and this listener
        // unchecks the radios of the other rows in the same vote.
        if (VoteType.SINGLE.getValue().equals(voteType)) {
            rbRadio.setVisibility(View.VISIBLE);
            rbRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        RadioButton rb = (RadioButton) parent.getChildAt(i).findViewById(R.id.radio);
                        if (rb != rbRadio) {
                            rb.setChecked(false);
                        }
                    }
                }
            });
        } else {
            cbCheck.setVisibility(View.VISIBLE);
        }

        // A tap anywhere on the row checks only this row's radio for a single-choice vote;
        // otherwise it toggles the row's check box.
        optionView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VoteType.SINGLE.getValue().equals(voteType)) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View view = parent.getChildAt(i);
                        RadioButton rb = (RadioButton) view.findViewById(R.id.radio);
                        rb.setChecked(view == v);
                    }
                } else {
                    CheckBox cb = (CheckBox) v.findViewById(R.id.check);
                    cb.setChecked(!cb.isChecked());
                }
            }
        });

        parent.addView(optionView);
    }

    private JSONArray getVoteResults() {
        JSONArray voteResults = new JSONArray();

        // Collects one voteId/optionId pair per checked option, so a multiple-choice vote with two
        // options ticked adds two entries. The loop stops at the first vote that has none.
        for (int i = 0; i < llVoteContainer.getChildCount(); i++) {
            View voteView = llVoteContainer.getChildAt(i);
            JSONObject vote = (JSONObject) voteView.getTag();

            ViewGroup llVoteOptionContainer = (ViewGroup) voteView.findViewById(R.id.ll_vote_option_container);

            boolean isVote = false;
            for (int j = 0; j < llVoteOptionContainer.getChildCount(); j++) {
                View optionView = llVoteOptionContainer.getChildAt(j);
                JSONObject option = (JSONObject) optionView.getTag();

                RadioButton rb = (RadioButton) optionView.findViewById(R.id.radio);
                CheckBox cb = (CheckBox) optionView.findViewById(R.id.check);

                if (rb.isChecked() || cb.isChecked()) {
                    JSONObject voteResult = new JSONObject();
                    voteResult.put("voteId", vote.get("id"));
                    voteResult.put("optionId", option.get("id"));
                    voteResults.add(voteResult);

                    isVote = true;

                }
            }

            if (!isVote) {
                // Scrolls to the unanswered vote and returns null, so onClick submits nothing.
                scrollView.scrollTo(0, (int) voteView.getY());
                showShortToast("请给出您的选择");
                voteResults = null;
                break;
            }
        }

        return voteResults;
    }

    /**
     * Implemented by the host activity to react to a successful submission.
     */
    public interface OnVoteSuccessEvent {
        void onVoteSuccess();
    }
}
