/*
 * Single callback receiving the AsyncResult of a Groupair registration.
 */
package jp.belmelia.android.katsuuramate.task;

public interface GroupairRegisterLoaderCallbacks {

    /* グループair登録のコールバック */
    public void RegisterCallbacks(AsyncResult<Boolean> result);
    
}
