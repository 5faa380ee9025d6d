/*
 * Edits a list of votes, each with a title, a single or multi type and options, and returns them
 * as JSON to the caller. Every vote view and option view keeps its JSONObject as its tag. Text
 * watchers and the radio group write edits straight into those objects, so the view tree holds all
 * the state. Existing votes come from the "votes" extra at start, and blank ones come from the add
 * button. When the ok item is chosen, getVotes checks and collects the tagged objects in screen
 * order, and a valid list goes back under "votes" with RESULT_OK.
 */
package com.jalralor.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.R;
import com.jalralor.activity.BaseActivity;
import com.jalralor.enums.VoteType;

public class VoteEdit extends BaseActivity implements View.OnClickListener {
    private LinearLayout llVoteContainer;
    private Button btnAddVote;
    private ScrollView scrollView;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_edit);
        // inflater must be set before the extras loop below calls addVote.
        inflater = LayoutInflater.from(this);

        // initViews has to run before existing votes are loaded, because addVote adds into
        // llVoteContainer.
        initViews();
        initEvents();

        // 加载已有的投票数据
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String votesJson = bundle.getString("votes");
            if (votesJson != null) {
                // Each parsed object is bound to its view by reference, so later edits change
                // these same objects.
                JSONArray votes = JSONArray.parseArray(votesJson);
                for (int i = 0; i < votes.size(); i++) {
                    addVote(votes.getJSONObject(i));
                }
            }
        }
    }

    @Override
    protected void initViews() {
        // The scroll view is taken as the first child of the content root, so the layout's root
        // must be a ScrollView; getVotes uses it to scroll to a failing vote.
        scrollView = (ScrollView) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        btnAddVote = (Button) findViewById(R.id.add_vote);
        llVoteContainer = (LinearLayout) findViewById(R.id.ll_vote_container);
    }

    @Override
    protected void initEvents() {
        btnAddVote.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnAddVote) {
            JSONObject voteObj = new JSONObject();
            // The new object starts with no title, type or options; bindVoteToView gives it a
            // type.
            addVote(voteObj);
        }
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
                JSONArray votes = getVotes();
                // A null list means a check failed and a toast was already shown, so the activity
                // stays open for correction.
                if (votes != null) {
                    logWarn(votes.toJSONString());

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("votes", votes.toJSONString());
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    defaultFinish();
                }
                break;

            default:
                break;
        }
        // super is called for every item, including ok.
        return super.onOptionsItemSelected(item);
    }

    /**
     * 增加一个投票
     *
     * @param vote 投票对象
     */
    @SuppressLint("InflateParams")
    private void addVote(JSONObject vote) {
        View voteView = inflater.inflate(R.layout.layout_vote_edit, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is 5 scaled by mDensity, truncated to int; for example 2.0 gives 10 and
        // 1.5 gives 7.
        int margin = (int) (5 * mDensity);
        lp.setMargins(0, margin, 0, 0);
        voteView.setLayoutParams(lp);

        // Binding happens before addView, so the number label counts only the existing children:
        // with two votes shown, the new one is labelled "投票 3".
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
        voteView.setTag(vote);
        // 投票编号
        TextView tvVoteNumber = (TextView) voteView.findViewById(R.id.vote_number);
        tvVoteNumber.setText("投票 " + (llVoteContainer.getChildCount() + 1));

        // 投票标题
        EditText etVoteTitle = (EditText) voteView.findViewById(R.id.vote_title);
        etVoteTitle.setText(vote.getString("title"));
        // The watcher is added after setText, so loading the stored title does not write it back
        // into the object.
        etVoteTitle.addTextChangedListener(new EditTextJSONObjectPropertyBinder(vote, "title"));

        // 投票类型
        RadioGroup rgVoteType = (RadioGroup) voteView.findViewById(R.id.rg_vote_type);
        // The listener is attached before the check call below, so that call can store a type into
        // a vote that had none.
        rgVoteType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio_single) {
                    vote.put("type", VoteType.SINGLE.getValue());
                } else if (checkedId == R.id.radio_multi) {
                    vote.put("type", VoteType.MULTI.getValue());
                }
            }
        });
        String voteType = vote.getString("type");
        if (voteType == null) {
            voteType = VoteType.SINGLE.getValue();
        }
        // Any type other than SINGLE's value, including an unknown string, is shown as multi.
        if (VoteType.SINGLE.getValue().equals(voteType)) {
            rgVoteType.check(R.id.radio_single);
        } else {
            rgVoteType.check(R.id.radio_multi);
        }

        // 删除投票按钮
        ImageView ivDeleteVote = (ImageView) voteView.findViewById(R.id.delete_vote);
        ivDeleteVote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the view also drops its tagged vote from what getVotes collects; the
                // remaining votes are then renumbered by position.
                llVoteContainer.removeView(voteView);
                updateVoteNumber();
            }
        });

        // 投票选项
        final LinearLayout llVoteOptionContainer = (LinearLayout) voteView
                .findViewById(R.id.ll_vote_option_container);
        Button btnAddOption = (Button) voteView.findViewById(R.id.add_option);
        btnAddOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject option = new JSONObject();
                addOption(option, llVoteOptionContainer);
            }
        });

        // 加载已经有的options
        JSONArray options = vote.getJSONArray("options");
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                addOption(options.getJSONObject(i), llVoteOptionContainer);
            }
        }
    }

    /**
     * 增加一个投票选项
     *
     * @param option 投票选项的数据对象
     * @param parent 投票选项的容器视图
     */
    @SuppressLint("InflateParams")
    private void addOption(JSONObject option, final ViewGroup parent) {
        // Option views follow the same pattern as votes: the view's tag is the option object that
        // the title watcher edits.
        final View optionView = inflater.inflate(R.layout.item_vote_option_edit, null);
        optionView.setTag(option);
        // 选项编号
        TextView tvOptionNumber = (TextView) optionView.findViewById(R.id.option_number);
        // As with votes, the label is computed before addView, so the first option gets "选项 1".
        tvOptionNumber.setText("选项 " + (parent.getChildCount() + 1));

        // 选项内容
        EditText etOptionTitle = (EditText) optionView.findViewById(R.id.option_title);
        etOptionTitle.setText(option.getString("title"));
        etOptionTitle.addTextChangedListener(new EditTextJSONObjectPropertyBinder(option, "title"));

        // 删除选项按钮
        ImageView ivDeleteOption = (ImageView) optionView.findViewById(R.id.delete_option);
        ivDeleteOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.removeView(optionView);
                // Renumbering touches only this vote's option container; other votes keep their
                // option numbers.
                updateOptionNumber(parent);
            }
        });

        parent.addView(optionView);
    }

    /**
     * 更新投票的编号显示
     */
    private void updateVoteNumber() {
        // Labels follow the current position, so deleting the second of three votes makes the
        // former third vote "投票 2".
        for (int i = 0; i < llVoteContainer.getChildCount(); i++) {
            View child = llVoteContainer.getChildAt(i);
            TextView tvVoteNumber = (TextView) child.findViewById(R.id.vote_number);
            tvVoteNumber.setText("投票 " + (i + 1));
        }
    }

    /**
     * 更新选项的编号显示
     *
     * @param optionContainer 选项容器
     */
    private void updateOptionNumber(ViewGroup optionContainer) {
        for (int i = 0; i < optionContainer.getChildCount(); i++) {
            View child = optionContainer.getChildAt(i);
            TextView tvOptionNumber = (TextView) child.findViewById(R.id.option_number);
            tvOptionNumber.setText("选项 " + (i + 1));
        }
    }

    /**
     * 获取投票对象
     *
     * @return 投票对象
     */
    private JSONArray getVotes() {
        // Walks the votes in screen order and stops at the first check that fails, returning null
        // after scrolling to that vote, focusing the field where there is one and showing a toast.
        JSONArray votes = new JSONArray();
        for (int i = 0; i < llVoteContainer.getChildCount(); i++) {
            View voteView = llVoteContainer.getChildAt(i);
            // The tag already holds the latest title and type, because the listeners wrote them on
            // every change.
            JSONObject vote = (JSONObject) voteView.getTag();

            TextView tvVoteTitle = (TextView) voteView.findViewById(R.id.vote_title);
            if (TextUtils.isEmpty(tvVoteTitle.getText())) {
                scrollView.scrollTo(0, (int) voteView.getY());
                tvVoteTitle.requestFocus();
                showShortToast("请输入投票主题");
                votes = null;
                break;
            }

            ViewGroup llVoteOptionContainer = (ViewGroup) voteView
                    .findViewById(R.id.ll_vote_option_container);

            JSONArray options = new JSONArray();
            // A vote needs at least two option views; for example, one option fails here even if
            // its title is filled in.
            if (llVoteOptionContainer.getChildCount() < 2) {
                scrollView.scrollTo(0, (int) voteView.getY());
                showShortToast("至少要有2个投票选项");
                // 至少要有两个选项，不再继续处理
                votes = null;
                break;
            } else {
                for (int j = 0; j < llVoteOptionContainer.getChildCount(); j++) {
                    View optionView = llVoteOptionContainer.getChildAt(j);
                    JSONObject option = (JSONObject) optionView.getTag();
                    // An option is added before its title is checked; on failure the whole result
                    // is dropped, so this order does not leak partial data.
                    options.add(option);
                    TextView tvOptionTitle = (TextView) optionView.findViewById(R.id.option_title);
                    if (TextUtils.isEmpty(tvOptionTitle.getText())) {
                        scrollView.scrollTo(0, (int) voteView.getY());
                        tvOptionTitle.requestFocus();
                        showShortToast("请输入选项内容");
                        votes = null;
                        // Returning here leaves both loops at once, while the outer checks use
                        // break and reach the final return with votes already null.
                        return votes;
                    }
                }
            }

            // The vote's options are replaced with the array built from the current views, so
            // deleted options disappear and the order matches the screen.
            vote.put("options", options);
            votes.add(vote);
        }

        return votes;
    }

    /**
     * EditText的JSONObject对象数据绑定器
     */
    private class EditTextJSONObjectPropertyBinder implements TextWatcher {
        // 绑定数据的对象
        private JSONObject obj;
        // 需要绑定的属性名字
        private String propertyName;

        /**
         * Holds the object and key it writes to; one binder is created per title field.
         */
        public EditTextJSONObjectPropertyBinder(JSONObject obj, String propertyName) {
            this.obj = obj;
            this.propertyName = propertyName;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each change overwrites the property with the full current text, so clearing the
            // field stores an empty string rather than removing the key.
            obj.put(this.propertyName, s.toString());
        }
    }
}
