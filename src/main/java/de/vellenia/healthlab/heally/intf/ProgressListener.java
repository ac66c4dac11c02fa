package de.vellenia.healthlab.heally.intf;

/** Interface-Methoden, welche von Threads Informationen über ihren Aktuellen Bearbeitungsfortschritt erhalten */
public interface ProgressListener {

	/**
	 * Receives a progress value from a worker thread, for example while a file is read from the
	 * master.
	 */
	public void updateProgress(long info);
}
