/*
 * Callback pair reporting a finished task's Bundle result or its failure.
 */
package jp.belmelia.android.katsuuramate.task;

import android.os.Bundle;

public interface AsyncTaskOnCompleteListener {
    void onComplete(Bundle result);
    void onFailed();
}
