package de.vellenia.healthlab.heally.intf;

/**
 * Listener notified when the DSC entries of the master change; implementations react in
 * masterDSCupdated.
 */
public interface MasterDSCchangedListener {

	/** Signalisiert Änderungen in den DSC Einträgen */
	void masterDSCupdated();

}
