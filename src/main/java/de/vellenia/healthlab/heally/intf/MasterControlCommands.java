package de.vellenia.healthlab.heally.intf;

import de.vellenia.healthlab.heally.comm.DirEntry;
import de.vellenia.healthlab.heally.param.TDSC_Param;

import java.io.OutputStream;

/** Interface für allgemeine Commandos für die Masterkommunikation */
public interface MasterControlCommands {
	/** Master ausschalten und Verbindung trennen */
	void MasterOFFdisconnect();

	/**
	 * PrepareMode, Measurement configuration mode, here can be various other commands sent. Stops a current measurement
	 * loop.
	 */
	boolean PrepareMode();

	/** Sendet den RecordToMaster Befehl um die aktuell eingestellte Aufnahme durchzuführen. */
	boolean RecordToMaster();

	/** StopMeasure Befehl um die aktuell eingestellte Aufnahme zu stoppen. */
	boolean StopMeasure();

	/**
	 * sendet die synchronisationsnachricht an den Master Clock
	 * 
	 * @return true wenn der Befehl erfolgreich ausgeführt wurde
	 */
	boolean syncMasterClock();

	/**
	 * SetSatOff Befehl zum Schalten des Sättigungswächters
	 * 
	 * @return true bei erfolgten Senden des Befehls
	 */
	boolean SetSatOff();

	/**
	 * Liest die LCDZeilen des angeschlossenen Master
	 * 
	 * @return true wenn die Zeilen ausgelesen werden konnten
	 */
	boolean ReadLCD();

	/** Liest die Geräte Informationen aus dem Master aus */
	boolean Identify();

	/**
	 * Online-Datenübertragung vom Master
	 * 
	 * @param peekOnly
	 *            true -> nur DSC Einträge lesen, keine Datenmenge abwarten
	 */
	boolean setDataOnline(boolean peekOnly);

	/**
	 * Sendet DSC Daten zum Master
	 * 
	 * @param pData
	 *            die zu sendenden DSC Daten
	 */
	boolean sendDSC2Master(byte[] pData);

	/** Auslesen des Verzeichnis auf der MMC Karte im Master */
	DirEntry listMMCDirectory(int Index);

	/**
	 * read a whole File from the Heally Master internal mmc
	 * 
	 * @return true when file was transfered
	 */
	boolean readMMCFile(String fileName, long l, OutputStream fileOutputStream, ProgressListener progListener);

	/**
	 * Warte bis frei (Keine Messung läuft), kann bei Masterverbindungen genutzt werden
	 * 
	 * @return true wenn nicht Busy, false wenn eine Messung nach Timeout noch im Gange ist
	 */
	boolean WaitIfBusy(long lTimeOutSec);

	/** Holt die Parameter beschreibung für den gesetzten Parameter (0..) */
	TDSC_Param getParameterDSC(int ParamPoolIndex, int DSC_ParamIndex, int ParamType);

}
