/*
 * Callback an adapter fires when the user scrolls near the end of its list, so the owner can fetch
 * more rows.
 */
package plus.sbs.MK;

public interface OnLoadMoreListener {
    void onLoadMore();
}
