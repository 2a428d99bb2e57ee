/*
 * A FavoriteCell uses this callback to report a call tap for its row.
 */
package org.velvaLin.smartphone.voip.controller.cell;

public interface FavoriteCellDelegate {
    public void onFavoriteCellHandleCall(int row);
}
