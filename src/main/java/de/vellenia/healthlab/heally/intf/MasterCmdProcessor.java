package de.vellenia.healthlab.heally.intf;

/**
 * Interface für Geräte, welche Commando Anfragen vom Heally Master
 * verarbeiten/beantworten
 */
public interface MasterCmdProcessor {
	/** Befehl vom Master verarbeiten */
	void processCommand();
}
