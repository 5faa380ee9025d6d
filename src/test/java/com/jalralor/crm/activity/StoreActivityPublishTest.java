/*
 * Publishes a vote-type store activity through StoreActivityPublish and checks what the server
 * stored. Activity results are passed by hand. The title image comes back through onActivityResult
 * after a png is written to Config.CROP_TEMP_FILE. VoteEdit is built from the intent the publisher
 * started and its result intent is fed back with receiveResult. Only then is the publisher's ok
 * pressed, so the votes are part of the saved activity.
 */
package com.jalralor.crm.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalralor.AppSupport;
import com.jalralor.R;
import com.jalralor.config.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityPublishTest extends AppSupport {
	@Before
	public void login() {
		loginToNewStore("13900000104");
	}

	@Test
	public void aVoteActivityIsStoredWithTheVotesEditedInVoteEdit() throws Exception {
		StoreActivityPublish activity = Robolectric.buildActivity(StoreActivityPublish.class).setup().get();
		((EditText) activity.findViewById(R.id.title)).setText("最美发型评选");
		// Choosing the vote radio makes the stored type VOTE.
		activity.findViewById(R.id.radio_vote).performClick();
		activity.findViewById(R.id.title_image).performClick();
		png(Config.CROP_TEMP_FILE);
		// Request code 5 is delivered with no data intent, once png has written the cropped image
		// file.
		activity.onActivityResult(5, Activity.RESULT_OK, null);

		activity.findViewById(R.id.edit_votes).performClick();
		Intent toVoteEdit = shadowOf(activity).getNextStartedActivityForResult().intent;
		// VoteEdit is built from the exact intent the publisher started, so it receives the same
		// extras.
		VoteEdit voteEdit = Robolectric.buildActivity(VoteEdit.class, toVoteEdit).setup().get();
		voteEdit.findViewById(R.id.add_vote).performClick();
		View vote = ((ViewGroup) voteEdit.findViewById(R.id.ll_vote_container)).getChildAt(0);
		((EditText) vote.findViewById(R.id.vote_title)).setText("你喜欢哪款?");
		vote.findViewById(R.id.add_option).performClick();
		vote.findViewById(R.id.add_option).performClick();
		ViewGroup options = (ViewGroup) vote.findViewById(R.id.ll_vote_option_container);
		((EditText) options.getChildAt(0).findViewById(R.id.option_title)).setText("短发");
		((EditText) options.getChildAt(1).findViewById(R.id.option_title)).setText("长发");
		shadowOf(voteEdit).clickMenuItem(R.id.ok);
		// Without this hand-off the publisher never sees the edited votes.
		shadowOf(activity).receiveResult(toVoteEdit, Activity.RESULT_OK, shadowOf(voteEdit).getResultIntent());

		shadowOf(activity).clickMenuItem(R.id.ok);
		await(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject stored = JSON.parseArray(post("crmStoreActivity/getList.action", "page", "1", "rows", "10")).getJSONObject(0);
		assertEquals("最美发型评选", stored.getString("title"));
		assertEquals("VOTE", stored.getString("type"));
		JSONArray votes = JSON.parseArray(post("crmVote/getStoreActivityVoteList.action", "storeActivityId", stored.getString("id")));
		assertEquals("你喜欢哪款?", votes.getJSONObject(0).getString("title"));
		// Options keep the order they were added in, so index 1 is the second one typed.
		assertEquals("长发", votes.getJSONObject(0).getJSONArray("options").getJSONObject(1).getString("title"));
		post("crmImageManage/getImage.action", "category", "storeActivity", "dataId", stored.getString("id"), "function", "main");
	}
}
