package biz.lanrevik.sdk.tail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Watches a file and hands every line added to it to the listeners, every sampleInterval ms.
 */
public class LogFileTailer extends Thread {

	private File logfile;
	private long sampleInterval;
	private boolean startAtBeginning;
	private volatile boolean tailing = true;
	private Collection<LogFileTailerListener> listeners = new ArrayList<LogFileTailerListener>();

	/**
	 * @param startAtBeginning false starts at the end of the file, so only new lines are read
	 */
	public LogFileTailer(File file, long sampleInterval, boolean startAtBeginning) {
		this.logfile = file;
		this.sampleInterval = sampleInterval;
		this.startAtBeginning = startAtBeginning;
	}

	public void addLogFileTailerListener(LogFileTailerListener listener) {
		listeners.add(listener);
	}

	public void stopTailing() {
		tailing = false;
	}

	@Override
	public void run() {
		long filePointer = startAtBeginning ? 0 : logfile.length();
		try (RandomAccessFile file = new RandomAccessFile(logfile, "r")) {
			while (tailing) {
				// A file that became shorter was rewritten, so it is read again from its start.
				if (logfile.length() < filePointer) {
					filePointer = 0;
				}
				if (logfile.length() > filePointer) {
					file.seek(filePointer);
					for (String line = file.readLine(); line != null; line = file.readLine()) {
						for (LogFileTailerListener listener : listeners) {
							listener.newLogFileLine(line);
						}
					}
					filePointer = file.getFilePointer();
				}
				sleep(sampleInterval);
			}
		} catch (IOException | InterruptedException e) {
			tailing = false;
		}
	}
}
