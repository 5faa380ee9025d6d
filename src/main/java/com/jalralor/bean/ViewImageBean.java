/*
 * Serializable so that a list of these can travel as the "images" extra ViewImage reads; type
 * decides whether path is loaded as a file or from the network.
 */
package com.jalralor.bean;

import java.io.Serializable;

/**
 * 查看图片类
 */
public class ViewImageBean implements Serializable {

	/**
	 * 0:本地文件路径 1:网络地址
	 */
	public int type;

	/**
	 * 图片路径
	 */
	public String path;

	/**
	 * 图片描述
	 */
	public String description;

	public ViewImageBean(int type, String path, String description) {
		this.type = type;
		this.path = path;
		this.description = description;
	}
}
