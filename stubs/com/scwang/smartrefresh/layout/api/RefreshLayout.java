/** Stand-in for the SmartRefreshLayout library's layout interface (small working replacement, not the vendor's code). */
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    /** Ends the refreshing state. */
    RefreshLayout finishRefresh(boolean success);

    /** Ends the loading-more state. */
    RefreshLayout finishLoadMore(boolean success);
}
