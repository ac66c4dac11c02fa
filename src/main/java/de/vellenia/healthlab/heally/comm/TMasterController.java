/*
 * Drives the link to a master device. Outgoing commands are framed by FrameBuffer and queued on a
 * sender thread, and a receive thread collects incoming frames. The run loop hands each received
 * frame to the TDSC_Master online buffer first, then to an optional responder, and only then to
 * processFrame, which updates LCD state and descriptors. Identify waits for a usable menu state
 * and switches the master to data-online. It then loads master and slave descriptors through
 * RequestMasterInfos and starts a timer that queues an LCD read every two seconds.
 * setupNewConnection must run before any queue method, since those use the threads it creates.
 */
package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.Descriptor;
import de.vellenia.healthlab.heally.FrameBuffer;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.MasterStage;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_LineStatus;
import de.vellenia.healthlab.heally.intf.MasterCmdData;
import de.vellenia.healthlab.heally.intf.MasterControlCommands;
import de.vellenia.healthlab.heally.intf.MasterResponder;
import de.vellenia.healthlab.heally.intf.ProgressListener;
import de.vellenia.healthlab.heally.param.TDSC_Param;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TMasterController implements MasterControlCommands, Runnable {

	/**
	 * Used only to be reported back by getConnectionURL; the streams themselves come from
	 * setupNewConnection.
	 */
	private String url;
	private Timer lcdTimer;
	/**
	 * Never scheduled itself: each Identify wraps it in a new task on a new Timer and calls its
	 * run method from there.
	 */
	private TimerTask timertask;

	public TMasterController(String url) {
		super();
		this.url = url;
		this.responder = null;
		this.dscMaster = new TDSC_Master();
		masterThread = new GHT_MasterThread(this);
		// periodically polls the master's LCD state
		timertask = new TimerTask() {
			@Override
			public void run() {
				TX_QueueCmd(THCC_Cmd.CmdReadLCD);
			}
		};
		// Started after every field above is set, so the thread sees a fully built controller.
		masterThread.start();

	}

	/**
	 * Sleeps in slices of timeout/10, so 3000 ms wakes every 300 ms; a timeout under 10 gives
	 * wait(0), which blocks until notified. It gives up only when the deadline has passed and the
	 * master thread is not busy, so a busy thread can stretch the wait. It returns without
	 * reporting whether a connection was made.
	 */
	public synchronized void waitForConnect(long timeout) throws InterruptedException {

		long time = System.currentTimeMillis();
		while (!masterThread.getConnected()) {

			wait(timeout / 10);
			if ((!masterThread.isBusy()) && (time + timeout < System.currentTimeMillis())) {
				break;
			}
		}
	}

	/**
	 * Cancels the LCD poll first, so no further reads are queued while the threads are being
	 * stopped. The null checks cover a controller that never got a connection or an Identify.
	 */
	public void disconnect() {
		if (lcdTimer != null)
			lcdTimer.cancel();
		dscMaster.Kill();
		dscMaster.setListener(null);
		responder = null;

		if (masterThread != null)
			masterThread.Kill();
		if (senderThread != null)
			senderThread.Kill();
		if (recvThread != null)
			recvThread.Kill();

	}

	public TDSC_Master getDSC_Master() {
		return dscMaster;
	}

	private TDSC_Master dscMaster;

	public int getMasterStateMenu() {
		// Masking gives 0..255, so the 0xFF sentinel set by Identify reads as 255 rather than -1.
		return dscMaster.masterState.mu_menu & 0xFF;
	}

	public String getConnectionURL() {
		return url;
	}

	/**
	 * The capacity is only a size hint: the five bytes plus payload length. The whole frame is
	 * built in memory and pushed as one packet; if framing throws, the command is printed and
	 * dropped.
	 */
	public void TX_QueueCmd(byte Cmd, byte[] data) {

		int len = 5;
		if (data != null) {
			len = len + data.length;
		}

		final ByteArrayOutputStream stream = new ByteArrayOutputStream(len);
		final FrameBuffer buffer = new FrameBuffer(stream);
		try {
			buffer.TransmitFrame(Cmd, data);
			byte packet[] = stream.toByteArray();
			TX_QueuePush(packet);
			stream.close();

		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	public byte[] RX_QueuePop() {
		return recvThread.getNextFrame();
	}

	/**
	 * Always returns true, because it only hands the packet to the sender thread's queue and does
	 * not wait for transmission.
	 */
	public boolean TX_QueuePush(byte[] packet) {
		senderThread.addTXFrame(packet);
		return true;
	}

	private GHT_MasterThread masterThread;
	private SendToMasterThread senderThread;
	private ReceiveFromMasterThread recvThread;
	private MasterResponder responder;

	/**
	 * Stops any previous sender and receiver before replacing them, so only one pair works on the
	 * streams.
	 */
	public void setupNewConnection(InputStream istream, OutputStream ostream) {

		if (senderThread != null)
			senderThread.Kill();
		if (recvThread != null)
			recvThread.Kill();
		senderThread = new SendToMasterThread(ostream);
		recvThread = new ReceiveFromMasterThread(istream);

	}

	public void TX_QueueCmd(byte Cmd) {
		TX_QueueCmd(Cmd, null);
	}

	public void TX_QueueCmd(TrcHL5Cmd Cmd) {
		TX_QueueCmd(Cmd.HCmd, Cmd.TX_data);
	}

	/**
	 * Waits in 5 s steps while the master thread is busy, then loops while connected. It waits up
	 * to 1 s per packet and skips null frames. An interrupt marks the link as disconnected.
	 */
	public void run() {
		try {
			while (masterThread.isBusy())
				Thread.sleep(5000);

			while (masterThread.getConnected()) {
				recvThread.waitForNextPkt(1000);
				byte[] packet = recvThread.getNextFrame();
				if (packet != null) {
					if (!dscMaster.onlineBuffer.onlineFrame(packet)) {
						if ((responder == null) || (!responder.FrameHandled(packet))) {
							this.processFrame(packet);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			masterThread.setConnected(false);
		}

	}

	public void setResponder(MasterResponder resp) {
		responder = resp;
	}

	/**
	 * Retries until the deadline passes. Each attempt blocks inside getFrameResultWait, so the
	 * total can exceed timeout by one attempt. A timeout of 0 returns false without sending
	 * anything.
	 */
	protected boolean CX_ReadLCD(long timeout) {

		long startTime = System.currentTimeMillis();
		while (startTime + timeout > System.currentTimeMillis()) {
			byte[] res = SimpleMasterCommands.CmdReadLCD(this).getFrameResultWait();
			if (res != null) {
				return true;
			}
		}

		return false;

	}

	protected boolean CX_ReadLCD() {
		return CX_ReadLCD(10000);
	}

	protected void CX_ReadDSC(byte DSCtyp, byte DSCidx) {

		// The reply is not awaited here; processFrame stores it when the CmdReadDSC2PC frame
		// arrives.
		byte[] data = new byte[] { (byte) 0xFF, DSCtyp, DSCidx };

		TX_QueueCmd(THCC_Cmd.CmdReadDSC2PC, data);

	}

	static int ord(byte b) {

		// Unsigned value of a byte, e.g. (byte) 0xF0 gives 240.
		return b & 0xFF;

	}

	/**
	 * Works on a copy so the caller's HCmd keeps its value across blocks; the copy shares the same
	 * TX_data array. Master0 uses HCC_GetPhysical and any slave uses HCC_SSB_HOST_PKT. The line
	 * status is copied back so the caller's loop can stop on NAK, error or timeout. Returns the
	 * received length, or 0 if nothing was received.
	 */
	protected int Single_PhysRequest(TrcHL5Cmd hl5cmd) {

		TrcHL5Cmd temp = new TrcHL5Cmd();

		temp.HCmd = hl5cmd.HCmd;
		temp.TX_data = hl5cmd.TX_data;

		if (hl5cmd.ASlave == TrcHL5Cmd.Master0)
			temp.HCmd = THCC_Cmd.HCC_GetPhysical;
		else
			temp.HCmd = THCC_Cmd.HCC_SSB_HOST_PKT;

		TRCMasterCommand command = new TRCMasterCommand(this, temp);
		command.processCommand();

		hl5cmd.ResultStatus.setLineStatus(temp.ResultStatus.getLineStatus());

		int FrameLength = 0;
		if (temp.ResultStatus.getLineStatus() == THCC_LineStatus.hcc_Recvd) {
			hl5cmd.Append_RXdata(temp.RX_data);
			FrameLength = temp.RX_data.length;
		}

		return FrameLength;
	}

	/**
	 * Splits a physical read into blocks of 4096 bytes, or 24 when a sensor is addressed. Each
	 * block's address advances by the bytes actually received. For 10000 bytes the blocks are
	 * 4096, 4096 and 1808; the block size, once trimmed, stays trimmed.
	 */
	protected void Process_HL5_Phys_Request(TrcHL5Cmd hl5cmd) {

		byte ASlave = hl5cmd.ASlave;
		long cNumOfBinaryBytes = hl5cmd.req_phys_size();

		long cMasterBinaryPageStart = hl5cmd.req_phys_addr();
		int DFL_ROM_PageSize = 4096;

		int cBlocksize = DFL_ROM_PageSize;
		if (hl5cmd.cSensorAddr != TrcHL5Cmd.NoSensor) {

			cBlocksize = 24;
		}


		do {

			if (cBlocksize > cNumOfBinaryBytes) {
				cBlocksize = (int) cNumOfBinaryBytes;

			}

			hl5cmd.Modify_PhysAddr((int) cMasterBinaryPageStart, cBlocksize);

			int cFrameLength = Single_PhysRequest(hl5cmd);
			cNumOfBinaryBytes -= cFrameLength;
			cMasterBinaryPageStart += cFrameLength;

		} while ((hl5cmd.ResultStatus.getLineStatus() != THCC_LineStatus.hcc_NAK)
				&& (hl5cmd.ResultStatus.getLineStatus() != THCC_LineStatus.hcc_Error)
				&& (hl5cmd.ResultStatus.getLineStatus() != THCC_LineStatus.hcc_TimeOut)
				&& (cNumOfBinaryBytes > 0));

	}


	/**
	 * The start is (DFL_DescriptorBasePage + slave * pagesPerSlave) * DFL_PageSize, where
	 * pagesPerSlave is PagesPerSlaveM1 + 1. For base 10, two pages per slave, slave 3 and
	 * 4096-byte pages, that is 65536, with a length of 8192. info00 must already be loaded.
	 */
	protected byte[] REQ_Page_SATDescriptors(byte SlaveAddr) {
		TrcHL5Cmd HL5Cmd = new TrcHL5Cmd();

		HL5Cmd.DefReq_Physical(TrcHL5Cmd.Master0, TrcHL5Cmd.PHYSTYP_DFLASH,
				(dscMaster.info00.DFL_DescriptorBasePage + (ord(SlaveAddr) * (ord(dscMaster.info00.PagesPerSlaveM1) + 1)))
						* dscMaster.info00.DFL_PageSize,
				dscMaster.info00.DFL_PageSize * (ord(dscMaster.info00.PagesPerSlaveM1) + 1), TrcHL5Cmd.NoSensor);
		Process_HL5_Phys_Request(HL5Cmd);

		if (HL5Cmd.ResultStatus.getLineStatus() == THCC_LineStatus.hcc_Recvd) {

			dscMaster.Decode_MultiDSC(HL5Cmd.RX_data, SlaveAddr);

		}

		// Returned even when the status is not hcc_Recvd, so the caller may get partial data or
		// null.
		return HL5Cmd.RX_data;
	}

	/**
	 * Sends the first descriptor requests without waiting. For up to 5 s it then re-requests
	 * whichever of the device descriptor, info00 and info01 is still missing, draining and
	 * processing received frames itself about every 500 ms. Returns false if any of the three is
	 * still missing afterwards.
	 */
	protected boolean RequestMasterInfos() throws InterruptedException {

		dscMaster.setStatusMsg("Requesting master descriptors..");

		if (!CX_ReadLCD()) {
			return false;

		}

		TX_QueueCmd(THCC_Cmd.CmdGetKennung);

		TX_QueueCmd(THCC_Cmd.CmdSetup2PC_SHORT);

		CX_ReadDSC(Descriptor.DSCTYP_DEVICE, (byte) 0x00);
		CX_ReadDSC(Descriptor.DSCTYP_MASTER_INFO, (byte) 0x00);

		CX_ReadDSC(Descriptor.DSCTYP_MASTER_INFO, (byte) 0x01);

		CX_ReadDSC(Descriptor.DSCTYP_SETTINGS, (byte) 0x00);

		if (CX_ReadLCD()) {

			long timestart = System.currentTimeMillis();

			while ((timestart + (5 * 1000) > System.currentTimeMillis())
					&& ((dscMaster.FSAT_Device[0] == null) || (dscMaster.info00 == null) || (dscMaster.info01 == null))) {

				if ((dscMaster.FSAT_Device[0] == null))
					CX_ReadDSC(Descriptor.DSCTYP_DEVICE, (byte) 0x00);
				if ((dscMaster.info00 == null))
					CX_ReadDSC(Descriptor.DSCTYP_MASTER_INFO, (byte) 0x00);
				if ((dscMaster.info01 == null))
					CX_ReadDSC(Descriptor.DSCTYP_MASTER_INFO, (byte) 0x01);

				recvThread.waitForNextPkt(500);
				while (!recvThread.isQueueEmpty()) {
					byte[] pa = recvThread.getNextFrame();
					this.processFrame(pa);
				}

			}

			if (dscMaster.FSAT_Device[0] == null || dscMaster.info00 == null || dscMaster.info01 == null) {

				return false;
			}

			int x = 0;

			// Requests string indices 0 to bNumStrings - 2, processing replies after each request.
			for (x = 0; x < (dscMaster.FSAT_Device[0].bNumStrings - 1); x++) {
				CX_ReadDSC(Descriptor.DSCTYP_STRING, (byte) x);
				recvThread.waitForNextPkt(500);
				while (!recvThread.isQueueEmpty()) {
					byte[] pa = recvThread.getNextFrame();
					this.processFrame(pa);
				}
			}

			REQ_Page_SATDescriptors(TrcHL5Cmd.Master0);


			dscMaster.setStatusMsg("Requesting slave descriptors..");
			int i = 0, noSat;

			// b is decremented before each pass, so at most five passes run. A pass also ends the
			// loop when it requested nothing; noSat counts requests made, not descriptors
			// received.
			int b = 6;
			do {
				noSat = 0;
				b--;
				for (i = 1; i <= TrcHL5Cmd.LastSlaveAddr; i++) {
					if (dscMaster.getSlaveExists((byte) i)) {
						if (dscMaster.FSAT_Device[i] == null) {
							REQ_Page_SATDescriptors((byte) i);
							noSat++;
						}

					}
				}
			} while ((b > 0) && (noSat > 0));

			return true;
		} else {

			return false;
		}

	}

	/**
	 * mu_menu is set to 0xFF before each round so a fresh LCD reply can be told apart. A round
	 * makes up to four 10 s read attempts and gives up only if all fail and the sentinel is
	 * unchanged. Rounds repeat while the menu is 170 or above, which includes the sentinel.
	 */
	public boolean Identify() {

		if (masterThread.getConnected()) {

			dscMaster.masterState.mu_menu = (byte) 0xFF;
			TX_QueueCmd(THCC_Cmd.CmdNOP);
			TX_QueueCmd(THCC_Cmd.CmdNOP);

			dscMaster.setStatusMsg("Waiting for valid Master state...");

			do {

				dscMaster.masterState.mu_menu = (byte) 0xFF;
				if (!CX_ReadLCD(10000))
					if (!CX_ReadLCD(10000))
						if (!CX_ReadLCD(10000)) {
							if (!CX_ReadLCD(10000)) {
								if (dscMaster.masterState.mu_menu == (byte) 0xFF) {
									return false;
								}

							}
						}

			} while ((getMasterStateMenu() >= 170));


			byte p[] = { MasterStage.sg_DataOnline, (byte) 0x00 };
			TX_QueueCmd(THCC_Cmd.HCC_SetMasterStage, p);

			TX_QueueCmd(THCC_Cmd.CmdNOP);
			TX_QueueCmd(THCC_Cmd.HCC_SetMasterStage, p);

			try {

				if (!RequestMasterInfos())
					return false;


				dscMaster.setStatusMsg("Waiting for Master to respond...");
				if (!CX_ReadLCD()) {
					return false;

				}

				// A Timer rejects a task scheduled before, so each Identify schedules a fresh task
				// that runs the poll, and ends the poll of an earlier Identify.
				if (lcdTimer != null)
					lcdTimer.cancel();
				lcdTimer = new Timer();
				lcdTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						timertask.run();
					}
				}, 2000, 2000);

			} catch (InterruptedException e) {
				return false;
			}

			return true;
		} else
			return false;

	}

	/**
	 * Switches on the command byte frame[0]; for descriptor replies frame[2] holds the descriptor
	 * type. LCD frames are parsed from byte 1 but still count as not handled. Device descriptors
	 * are passed without the command byte, while master info gets the whole frame. Callers in this
	 * class ignore the result.
	 */
	private boolean processFrame(byte[] frame) {

		boolean handled = false;
		try {

			if (frame != null) {

				switch (frame[0]) {
				case THCC_Cmd.CmdReadLCD:
				case THCC_Cmd.CmdUni_LCDStatus:

					dscMaster.setLCDstate(new ByteArrayInputStream(frame, 1, frame.length - 1));
					break;

				case THCC_Cmd.CmdGetKennung:
					dscMaster.setKennung(frame);
					handled = true;
					break;
				case THCC_Cmd.CmdSetup2PC_SHORT:
					handled = true;

					break;
				case THCC_Cmd.CmdReadDSC2PC:

					if (frame[2] == Descriptor.DSCTYP_DEVICE) {
						byte[] data = new byte[frame.length - 1];
						System.arraycopy(frame, 1, data, 0, data.length);

						dscMaster.Set_SAT_DSCR(data, TrcHL5Cmd.Master0);

					}

					if (frame[2] == Descriptor.DSCTYP_MASTER_INFO) {
						dscMaster.setMasterInfoDSC(frame);
					}

					if (frame[2] == Descriptor.DSCTYP_STRING) {
						dscMaster.Decode_DSC(new ByteArrayInputStream(frame, 1, frame.length - 1), TrcHL5Cmd.Master0);

					}

					handled = true;
					break;

				default:
					break;

				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return handled;

	}

	@Override
	public boolean ReadLCD() {
		return CX_ReadLCD();

	}

	@Override
	public boolean PrepareMode() {
		return SimpleMasterCommands.CmdSetPrepare(this, false).getAckResultWait();
	}

	@Override
	public boolean SetSatOff() {
		return SimpleMasterCommands.CmdSetSatOff(this).getAckResultWait();
	}

	@Override
	public boolean RecordToMaster() {
		return SimpleMasterCommands.CmdStartRecording(this, false).getAckResultWait();
	}

	/**
	 * Before switching data-online on while no measurement runs, the master is put into prepare
	 * mode and given up to 2 s to leave its busy state.
	 */
	@Override
	public boolean setDataOnline(boolean status) {
		if (status && !dscMaster.masterState.sbav_MESSUNG()) {
			this.PrepareMode();
			this.WaitIfBusy(2000);

		}
		return SimpleMasterCommands.CmdSetDataOnline(this, status).getAckResultWait();

	}

	@Override
	public void MasterOFFdisconnect() {
		SimpleMasterCommands.CmdMasterOFF(this).getAckResultWait();
		this.disconnect();

	}

	/**
	 * Each ReadLCD can block up to 10 s, so the real wait can exceed timeout. The first read
	 * refreshes the state before the busy check.
	 */
	@Override
	public boolean WaitIfBusy(long timeout) {

		long timeNow = System.currentTimeMillis();
		ReadLCD();
		while (dscMaster.isMasterBusy()) {
			ReadLCD();
			if ((timeNow + timeout) < System.currentTimeMillis()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns true whatever the acknowledgement or busy wait yields.
	 */
	@Override
	public boolean StopMeasure() {

		SimpleMasterCommands.CmdStopMeasure(this).getAckResultWait();
		this.WaitIfBusy(3000);

		return true;
	}

	@Override
	public boolean syncMasterClock() {

		MasterCmdData timeData = new MasterCmdData() {

			@Override
			public byte[] getCMDData() {
				// Built when the command asks for its data, not when this object is made. The
				// bytes are day, month (1-based), year minus 2000, hour, minute and second,
				// followed by two zero bytes.
				byte data[] = new byte[8];
				Calendar clnd = Calendar.getInstance();
				data[0] = (byte) clnd.get(Calendar.DAY_OF_MONTH);
				data[1] = (byte) (clnd.get(Calendar.MONTH) + 1);
				data[2] = (byte) (clnd.get(Calendar.YEAR) - 2000);
				data[3] = (byte) clnd.get(Calendar.HOUR_OF_DAY);
				data[4] = (byte) clnd.get(Calendar.MINUTE);
				data[5] = (byte) clnd.get(Calendar.SECOND);
				data[6] = (byte) 0;
				data[7] = (byte) 0;
				return data;
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdSetMasterTime;
			}

		};

		TSimpleMasterCommand setTClockCmd = new TSimpleMasterCommand(this, timeData);
		return setTClockCmd.getAckResultWait();
	}

	@Override
	public boolean sendDSC2Master(final byte[] dscData) {

		TSimpleMasterCommand sendDSCcmd = new TSimpleMasterCommand(this, new MasterCmdData() {
			@Override
			public byte[] getCMDData() {
				return dscData;
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdWriteDSC2Master;
			}
		});

		return sendDSCcmd.getAckResultWait();
	}

	@Override
	public DirEntry listMMCDirectory(int Diridx) {

		// Cast to a byte, so indices wrap: 256 becomes 0.
		final byte bidx = (byte) Diridx;

		MasterCmdData dirListData = new MasterCmdData() {

			@Override
			public byte[] getCMDData() {
				return new byte[] { bidx };
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdMMCDirList;
			}
		};

		TSimpleMasterCommand dirListCmd = new TSimpleMasterCommand(this, dirListData);
		DirEntry res = null;
		byte[] resData = dirListCmd.getFrameResultWait();
		if (resData != null) {
			byte rawEntry[] = new byte[32];
			// Skips the leading reply byte and copies a 32-byte entry, so a reply needs at least
			// 33 bytes.
			System.arraycopy(resData, 1, rawEntry, 0, 32);
			res = new DirEntry(rawEntry);
		}

		return res;
	}

	/**
	 * Closes any open file, opens the named one, then reads in requests of numOfBlocks, starting
	 * at 10. Each success adds one, up to 200; each other failure halves it, down to 1. For
	 * example, 13 becomes 6. After such a failure it seeks back to the current position. Returns
	 * true only once fileSize bytes are written. It stops on hcc_Abort, a write error or an
	 * unanswered seek; the open's acknowledgement is ignored.
	 */
	public boolean readMMCFile(final String fileName, long fileSize, OutputStream outStream,
			ProgressListener listener) {

		MasterCmdData closeData = new MasterCmdData() {
			@Override
			public byte[] getCMDData() {
				return new byte[0];
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdMMCCloseFile;
			}
		};
		TSimpleMasterCommand closeCmd = new TSimpleMasterCommand(this, closeData);

		closeCmd.getAckResultWait();

		try {
			final byte fileNameBytes[] = fileName.getBytes("UTF-8");
			MasterCmdData fileNameData = new MasterCmdData() {

				@Override
				public byte[] getCMDData() {
					return fileNameBytes;
				}

				@Override
				public byte getCMDByte() {
					return THCC_Cmd.CmdMMCOpenFile;
				}
			};
			TSimpleMasterCommand nameCmd = new TSimpleMasterCommand(this, fileNameData);
			nameCmd.getAckResultWait();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		long currentFilePos = 0;

		int numOfBlocks = 10;
		TrcHL5Cmd hl5cmd = new TrcHL5Cmd();
		TRCMasterCommand readCommand = new TRCMasterCommand(this, hl5cmd);

		boolean ok = false;

		while (true) {

			if (currentFilePos >= fileSize) {
				closeCmd.getAckResultWait();
				ok = true;
				break;
			}


			hl5cmd.MMCReadCmd(currentFilePos, fileSize, numOfBlocks);
			readCommand.processCommand();

			if (hl5cmd.ResultStatus.isSuccessfull()) {
				if (numOfBlocks < 200)
					numOfBlocks = numOfBlocks + 1;

				try {
					outStream.write(hl5cmd.RX_data);

					currentFilePos += hl5cmd.RX_data.length;

					if (listener != null)
						listener.updateProgress(currentFilePos);

				} catch (IOException e) {
					e.printStackTrace();
					break;
				}

			} else {
				if (hl5cmd.ResultStatus.getLineStatus() == THCC_LineStatus.hcc_Abort) {
					break;
				} else {
					TX_QueueCmd(THCC_Cmd.CmdNOP);
					TX_QueueCmd(THCC_Cmd.CmdNOP);

					CX_ReadLCD(2000);
					if (numOfBlocks > 1)
						numOfBlocks = numOfBlocks / 2;
				}

				final int fileCurPos = (int) currentFilePos;

				MasterCmdData seekData = new MasterCmdData() {

					@Override
					public byte[] getCMDData() {

						// The position fills the first four bytes via inttobytes, and a fifth zero
						// byte follows.
						byte buf[] = new byte[5];
						TrcHL5Cmd.inttobytes(fileCurPos, buf, 0);
						buf[4] = 0;

						return buf;
					}

					@Override
					public byte getCMDByte() {
						return THCC_Cmd.CmdMMCSeekFile;
					}
				};

				TSimpleMasterCommand seekCmd = new TSimpleMasterCommand(this, seekData);
				byte ResultData[] = seekCmd.getFrameResultWait();
				if (ResultData == null) {
					break;
				}

			}
		}
		return ok;

	}

	/**
	 * Master0 is read with CmdReadDSC2PC. A slave is read through HCC_SSB_HOST_PKT with a handler
	 * accepting only frames whose byte 2 is the slave, byte 5 the parameter type and byte 6 the
	 * DSCtype held in idx; data is appended from byte 3. An IOException while loading leaves a
	 * partly filled parameter.
	 */
	@Override
	public TDSC_Param getParameterDSC(int slave, int Index, int DSCtype) {

		TrcHL5Cmd hl5cmd = new TrcHL5Cmd();
		hl5cmd.ASlave = (byte) slave;

		hl5cmd.DefReq_Logical((byte) slave, Descriptor.PARAM_DESCRIPTOR_TYPE, (byte) DSCtype, (byte) Index);

		if (slave == TrcHL5Cmd.Master0) {

			hl5cmd.HCmd = THCC_Cmd.CmdReadDSC2PC;

			TSimpleMasterCommand command = new TSimpleMasterCommand(this, hl5cmd);

			hl5cmd.RX_data = command.getFrameResultWait();
		} else {

			final byte aSlave = (byte) slave;
			final byte idx = (byte) DSCtype;
			hl5cmd.HCmd = THCC_Cmd.HCC_SSB_HOST_PKT;

			TRCMasterCommand command = new TRCMasterCommand(this, hl5cmd) {

				@Override
				public boolean HandleSlavePkt(byte[] ByteFrame, TrcHL5Cmd cmd) {

					boolean res = false;

					if ((ByteFrame[2] == aSlave) && (ByteFrame[5] == Descriptor.PARAM_DESCRIPTOR_TYPE) && (ByteFrame[6] == (byte) idx)) {
						cmd.Append_RXdata(ByteFrame, 3, ByteFrame.length - 3);
						cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Recvd);

						res = true;

					}

					return res;
				}

			};

			command.processCommand();

		}


		TDSC_Param res = new TDSC_Param();
		if (hl5cmd.RX_data == null) // no reply: the default parameter
			return res;

		try {
			ByteArrayInputStream byteStream=new ByteArrayInputStream(hl5cmd.RX_data);
			// Drops one leading byte before the parameter data.
			byteStream.read();
			res.LoadFromStream(byteStream);
				

		} catch (IOException e) {
		}

		return res;

	}

}
