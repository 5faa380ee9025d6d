/*
 * Maps a birth date to one of twelve parallel entries (a name, a drawable and a colour), all
 * indexed by the value from UtilsDate.calculateConstellationByBirthday, and can apply the drawable
 * and colour to an ImageView.
 */
package com.jalralor.utils;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;

import com.jalralor.R;

import java.util.Date;

public class ConstellationUtils {
	
	/**
	 * The three arrays share one order; an entry added to one must go into the others at the same
	 * position.
	 */
	public static String[] csName = new String[]{"水瓶座","双鱼座","白羊座","金牛座","双子座","巨蟹座","狮子座","处女座","天秤座","天蝎座","射手座","摩羯座"};
	
	public static int[] csImage = new int[]{R.drawable.xz_shuiping,R.drawable.xz_shuangyu,
		R.drawable.xz_baiyang,R.drawable.xz_jinniu,R.drawable.xz_shuangzi,R.drawable.xz_juxie,
		R.drawable.xz_shizi,R.drawable.xz_chunv,R.drawable.xz_tiancheng,R.drawable.xz_tianxie,
		R.drawable.xz_sheshou,R.drawable.xz_mojie};
	
	public static int[] csColor = new int[]{-9123372,-1350842,-6959722,-6504123,-13591850,-744900,-12861980,-863704,-6059145,-5082195,-1545582,-1712528};
	
	public static int getImageResId(Date birth){
		int index = UtilsDate.calculateConstellationByBirthday(birth);
		return csImage[index];
	}
	
	public static int getColor(Date birth){
		int index = UtilsDate.calculateConstellationByBirthday(birth);
		return csColor[index];
	}
	
	public static String getName(Date birth){
		int index = UtilsDate.calculateConstellationByBirthday(birth);
		return csName[index];
	}
	
	public static void inflate(Date birth, ImageView iv){
		// Unlike the other getters, this one falls back to the current date when birth is null.
		int index = UtilsDate.calculateConstellationByBirthday(birth == null? new Date() : birth);
		iv.setImageResource(csImage[index]);
		
		// The background must be null or a GradientDrawable, otherwise the cast throws; with a
		// null background a plain colour is set instead.
		GradientDrawable gd = (GradientDrawable)iv.getBackground();
		if (gd != null) {
			gd.setColor(csColor[index]);
		}else{
			iv.setBackgroundColor(csColor[index]);
		}
	}
}
