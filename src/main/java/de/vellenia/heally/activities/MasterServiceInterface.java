package de.vellenia.heally.activities;

import de.vellenia.heally.service.MasterService;

/**
 * Interface für Activity mit bindService und MasterService.
 */
public interface MasterServiceInterface {
    /**
     * May return null while the service is not bound.
     */
    MasterService getMasterService();
}
