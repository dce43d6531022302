package app.maps;

import api.ApiProvider;

public abstract class PostTask extends BaseTask {

	private String text;
	protected String[] args;

	public PostTask(String text, String ...args) {
		this.text = text;
		this.args = args;
	}

	@Override
	public String getText2() {
		return text;
	}

	@Override
	public String compute() {
		return post();
	}

	/**
	 * compute() delegates here, so running the task sends text and args through the shared
	 * client's postText.
	 */
	public String post() {
		return ApiProvider.getInstance().getClient().postText(text, args);
	}
}
