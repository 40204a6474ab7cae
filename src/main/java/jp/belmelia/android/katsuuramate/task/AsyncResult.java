/*
 * Carries what a loader produced back to the screen: the data on success, or an exception whose
 * message can be shown on failure. The loader fills it through the setters.
 */
package jp.belmelia.android.katsuuramate.task;

/**
 * ローダーの実行結果。取得したデータと、発生した例外(成功時は null)を持つ。
 *
 * @param <T> データの型
 */
public class AsyncResult<T> {
	private T data;
	private Exception exception;

	public AsyncResult() {
		super();
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
