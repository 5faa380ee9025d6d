/*
 * Lets the user answer the votes of a store activity. onCreate fetches the vote list for the
 * "storeActivityId" extra and builds one view per vote. Each option is shown as a radio button for
 * single votes and as a checkbox otherwise. Each vote and option view keeps its JSONObject as its
 * tag. The ok item runs getVoteResults, which pairs each vote id with each checked option id and
 * fails unless every vote has a choice. submit then posts the pairs, and a 200 reply finishes with
 * RESULT_OK.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.asyncTask.HttpAsyncTask;
import com.jalralor.enums.VoteType;

import java.util.HashMap;
import java.util.Map;

public class VoteSelect extends BaseActivity {
    private ScrollView scrollView;
    private LinearLayout llVoteContainer;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_select);
        inflater = LayoutInflater.from(this);

        initViews();
        initEvents();

        // 加载投票数据
        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is requested and the screen stays empty.
        if (bundle != null) {
            String storeActivityId = bundle.getString("storeActivityId");
            loadStoreAcitivityVotes(storeActivityId);
        }
    }

    @Override
    protected void initViews() {
        scrollView = (ScrollView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        llVoteContainer = (LinearLayout) findViewById(R.id.ll_vote_container);
    }

    @Override
    protected void initEvents() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_actionbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ok:
                JSONArray voteResults = getVoteResults();
                if (voteResults != null) {
                    submit(voteResults);
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 加载门店活动的投票对象
     *
     * @param storeActivityId 门店活动id
     */
    private void loadStoreAcitivityVotes(String storeActivityId) {
        showLoadingDialog("正在读取数据...");
        final HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpAsyncTask.HttpResult result) {
                // The dialog is hidden before the status check, so it closes on success and on
                // failure alike.
                VoteSelect.this.hideLoadingDialog();
                super.onPostExecute(result);
                // Only status 200 counts as success; the body is parsed as an array of vote
                // objects carrying title, type, options and id.
                if (result.getStatusCode() == 200) {
                    JSONArray votes = JSONArray.parseArray(result.getData());
                    for (int i = 0; i < votes.size(); i++) {
                        VoteSelect.this.addVote(votes.getJSONObject(i));
                    }
                } else {
                    VoteSelect.this.showShortToast("读取投票数据失败");
                }
            }

        };
        String url = "http://api.example:8616/crmVote/getStoreActivityVoteList.action";
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("storeActivityId", storeActivityId);
        // THREAD_POOL_EXECUTOR lets this request run in parallel rather than queue behind other
        // AsyncTasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(
                url, requestParams));
    }

    /**
     * 提交投票结果
     *
     * @param voteResults 投票结果
     */
    private void submit(JSONArray voteResults) {
        showLoadingDialog("正在提交投票结果...");
        final HttpAsyncTask task = new HttpAsyncTask(mAsyncTasks) {
            @Override
            protected void onPostExecute(HttpAsyncTask.HttpResult result) {
                VoteSelect.this.hideLoadingDialog();
                super.onPostExecute(result);
                if (result.getStatusCode() == 200) {
                    VoteSelect.this.showShortToast("投票成功");
                    // The activity closes only on success; after a failure the current choices
                    // stay on screen, so the user can try again.
                    VoteSelect.this.setResult(RESULT_OK);
                    VoteSelect.this.defaultFinish();
                } else {
                    VoteSelect.this.showShortToast("投票失败");
                }
            }

        };
        String url = "http://api.example:8616/crmVote/doVote.action";
        Map<String, String> requestParams = new HashMap<String, String>();
        // The whole list goes as one JSON string parameter, for example
        // [{"voteId":1,"optionId":3},{"voteId":1,"optionId":4}].
        requestParams.put("jsonVoteResults", voteResults.toJSONString());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpAsyncTask.HttpRequestParam(
                url, requestParams));
    }

    /**
     * 增加一个投票
     *
     * @param vote 投票对象
     */
    @SuppressLint("InflateParams")
    private void addVote(JSONObject vote) {
        View voteView = inflater.inflate(R.layout.layout_vote_select, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) (5 * mDensity);
        lp.setMargins(0, margin, 0, 0);
        voteView.setLayoutParams(lp);

        bindVoteToView(vote, voteView);
        llVoteContainer.addView(voteView);
    }

    /**
     * 将投票数据对象绑定到视图中
     *
     * @param vote     投票数据对象
     * @param voteView 投票显示视图
     */
    private void bindVoteToView(JSONObject vote, View voteView) {
        // The tag carries the vote's id through to getVoteResults.
        voteView.setTag(vote);

        // 投票标题
        TextView tvVoteTitle = (TextView) voteView.findViewById(R.id.vote_title);
        tvVoteTitle.setText(vote.getString("title"));

        LinearLayout llVoteOptionContainer = (LinearLayout) voteView
                .findViewById(R.id.ll_vote_option_container);
        JSONArray options = vote.getJSONArray("options");
        // The type is read once and passed to every option; a missing or unknown type falls into
        // the checkbox branch.
        String voteType = vote.getString("type");

        // 加载已经有的options
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                addOption(options.getJSONObject(i), llVoteOptionContainer, voteType);
            }
        }
    }

    /**
     * 增加一个投票选项
     *
     * @param option   投票选项的数据对象
     * @param parent   投票选项的容器视图
     * @param voteType 投票的类型
     */
    @SuppressLint("InflateParams")
    private void addOption(JSONObject option, final ViewGroup parent, String voteType) {
        final View optionView = inflater.inflate(R.layout.item_vote_option_select, null);
        optionView.setTag(option);

        // 选项内容
        TextView etOptionTitle = (TextView) optionView.findViewById(R.id.option_title);

        CheckBox cbCheck = (CheckBox) optionView.findViewById(R.id.check);
        final RadioButton rbRadio = (RadioButton) optionView.findViewById(R.id.radio);

        // 选项内容
        etOptionTitle.setText(option.getString("title"));

        // Only one of the two controls is made visible, but both stay in each row, and
        // getVoteResults reads both.
        if (VoteType.SINGLE.getValue().equals(voteType)) {
            rbRadio.setVisibility(View.VISIBLE);
            rbRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The radios sit in separate rows rather than in one RadioGroup, so tapping
                    // one directly must uncheck the radios in the other rows of this vote.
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

        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row sets radios to exactly the tapped row for a single vote (tapping
                // row 2 of 3 leaves rows 1 and 3 unchecked), and for other types it toggles that
                // row's checkbox.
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

    /**
     * 获取投票结果
     *
     * @return 投票结果列表
     */
    private JSONArray getVoteResults() {
        // Walks votes in screen order, turning every checked option into a voteId and optionId
        // pair.
        JSONArray voteResults = new JSONArray();
        for (int i = 0; i < llVoteContainer.getChildCount(); i++) {
            View voteView = llVoteContainer.getChildAt(i);
            JSONObject vote = (JSONObject) voteView.getTag();

            ViewGroup llVoteOptionContainer = (ViewGroup) voteView
                    .findViewById(R.id.ll_vote_option_container);

            boolean isVote = false;
            for (int j = 0; j < llVoteOptionContainer.getChildCount(); j++) {
                View optionView = llVoteOptionContainer.getChildAt(j);
                JSONObject option = (JSONObject) optionView.getTag();
                RadioButton rb = (RadioButton) optionView.findViewById(R.id.radio);
                CheckBox cb = (CheckBox) optionView.findViewById(R.id.check);
                // The hidden control of a row is never checked, because the listeners only change
                // the control of the matching type, so checking both is enough.
                if (rb.isChecked() || cb.isChecked()) {
                    JSONObject voteResult = new JSONObject();
                    // A multi vote with two ticked options yields two entries with the same
                    // voteId.
                    voteResult.put("voteId", vote.get("id"));
                    voteResult.put("optionId", option.get("id"));
                    voteResults.add(voteResult);
                    isVote = true;
                }
            }

            // The first vote with no choice stops collection; the null return makes
            // onOptionsItemSelected skip submit.
            if (!isVote) {
                scrollView.scrollTo(0, (int) voteView.getY());
                showShortToast("请给出您的选择");
                voteResults = null;
                break;
            }
        }

        return voteResults;
    }
}
