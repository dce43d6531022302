/*
 * Sends the text and args through the shared API client's putText when computed and returns its
 * answer, leaving isSuccess to subclasses.
 */
package app.maps;

import api.ApiProvider;

public abstract class PutTask extends BaseTask {

	private String text;
	protected String[] args;

	public PutTask(String text, String ...args) {
		this.text = text;
		this.args = args;
	}

	@Override
	public String getText2() {
		return text;
	}

	@Override
	public String compute() {
		return put();
	}

	public String put() {
		return ApiProvider.getInstance().getClient().putText(text, args);
	}
}
