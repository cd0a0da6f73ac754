package biz.lanrevik.sdk.tail;

/**
 * Receives every line a tailer reads; Tail implements it to buffer lines.
 */
public interface LogFileTailerListener {

	/**
	 * This method is called for every line of text
	 * that the tailer detects
	 * @param line
	 */
	public void newLogFileLine(String line);

}
