package app.maps;

/**
 * Abstract task: return text
 */
public abstract class TextTask extends BaseTask {

	public abstract String buildText();

	/**
	 * compute() just returns buildText(); subclasses decide success via isSuccess.
	 */
	@Override
	public String compute() {
		return buildText();
	}
}
