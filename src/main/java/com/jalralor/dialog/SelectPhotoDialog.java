/*
 * Full-screen dialog offering two ways to get pictures. btn1 starts the system camera, which
 * writes to a fixed temp file. btn2 opens the app's SelectImage screen, with the selection and
 * crop settings packed into a Bundle. Both go through startActivityForResult on the host, so
 * results arrive in that Activity's onActivityResult. The dialog closes itself after either
 * choice.
 */
package com.jalralor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.jalralor.R;
import com.jalralor.activity.SelectImage;
import com.jalralor.config.Config;

import java.io.File;

public class SelectPhotoDialog extends Dialog implements View.OnClickListener {

	/**
	 * Must be an Activity, because onClick casts it to launch for a result; any other Context
	 * throws ClassCastException there.
	 */
	private Context context;
	private Button btn1;
	private Button btn2;

	/**
	 * Defaults used by the one-argument constructor: one picture, no crop, 128 by 128.
	 */
	private int maxSelect = 1;
	private boolean needCrop = false;
	private int cropWidth = 128;
	private int cropHeight = 128;
	
	public  SelectPhotoDialog(Context context)
	{
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.setContentView(R.layout.dialog_select_photo);
		
		this.context = context;
		btn1 = (Button)findViewById(R.id.btn1);
		btn2 = (Button)findViewById(R.id.btn2);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}
	
	public SelectPhotoDialog(Context context, int maxSelect, boolean needCrop, int cropWidth, int cropHeight)
	{
		super(context, R.style.Theme_Light_FullScreenDialogAct);
		this.setContentView(R.layout.dialog_select_photo);
		
		this.context = context;
		this.maxSelect = maxSelect;
		this.needCrop = needCrop;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		
		btn1 = (Button)findViewById(R.id.btn1);
		btn2 = (Button)findViewById(R.id.btn2);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void onClick(View v) {
		if(v == btn1) {
			File f = new File(Config.TAKE_PHOTO_TEMP_FILE);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app is told to write the full image to this file URI instead of returning
			// it in the result Intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			
			// request code 6: take photo
			((Activity)context).startActivityForResult(intent, 6);
		}
		else if(v == btn2)
		{
			Intent intent = new Intent();
			intent.setClass(context, SelectImage.class);
			
			// The Bundle is built at click time, so values changed through the setters before the
			// click are the ones sent.
			Bundle bundle = new Bundle();
			bundle.putInt("maxSelect", maxSelect);
			bundle.putBoolean("needCrop", needCrop);
			bundle.putInt("cropWidth", cropWidth);
			bundle.putInt("cropHeight", cropHeight);
			intent.putExtras(bundle);
			// request code 4: select picture
			((Activity)context).startActivityForResult(intent, 4);
		}
		
		// Runs for either button; the launched activity outlives the dialog.
		dismiss();
	}
	
	public int getMaxSelect() {
		return maxSelect;
	}

	public void setMaxSelect(int maxSelect) {
		this.maxSelect = maxSelect;
	}

	public boolean isNeedCrop() {
		return needCrop;
	}

	public void setNeedCrop(boolean needCrop) {
		this.needCrop = needCrop;
	}

	public int getCropWidth() {
		return cropWidth;
	}

	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}

	public int getCropHeight() {
		return cropHeight;
	}

	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
	}
}
