package com.jalralor.pulltorefresh;

public interface ILoadingLayout {

	/**
	 * 加载状态
	 * <p>
	 * <ul>
	 * <li>NONE = 无</li>
	 * <li>RESET = 重设</li>
	 * <li>PULL_TO_REFRESH = 下拉刷新</li>
	 * <li>RELEASE_TO_REFRESH = 松开刷新</li>
	 * <li>REFRESHING = 刷新中</li>
	 * <li>LOADING = 加载中（已废除）</li>
	 * <li>NO_MORE_DATA = 无更多数据（上拉加载时有效）</li>
	 * </ul>
	 */
	public enum State {
		/**
		 * LOADING is deprecated but still a constant, so any switch over State still has to handle
		 * or skip it.
		 */
		NONE, RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, @Deprecated LOADING, NO_MORE_DATA
	};

	/**
	 * 设置当前状态
	 * 
	 * @param state
	 *            请使用{@link State}
	 */
	void setState(State state);

	/**
	 * 获取当前状态
	 * 
	 * @return {@link State}
	 */
	State getState();

	/**
	 * 当前已滚动距离发生改变时的回调
	 * 
	 * @param scrollY
	 *            已滚动距离
	 */
	void onPull(float scrollY);

	/**
	 * 如果加载高度发生改变，必须将新值返回
	 * 
	 * @return 加载视图的高度
	 */
	int getContentSize();

}
