package de.vellenia.healthlab.heally.intf;

/** Stellt die Rückmedungsfunktion für empfangene Heally-Nachrichten bereit */
public interface MasterResponder {
	/**
	 * nachricht vom Heally Master gelesen worden, bewerten/bearbeiten
	 * 
	 * @param buffer
	 *            -> gelesene Nachricht
	 * @return true -> Nachricht zurück an Queue geben, werden von anderen ausgewertet (Weiterverwendet)
	 */
	boolean FrameHandled(byte[] buffer);
}
