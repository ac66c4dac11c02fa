package de.vellenia.heally.fragments;

import de.vellenia.healthlab.heally.param.TDSC_Param;

/**
 * What ParameterListFragment asks of its activity: read the parameters of another slave, or edit one.
 */
public interface ParameterActivityIntf {
	public void editParameter(TDSC_Param paramDSC);

	public void updateActiveSlave(int slave);
}
