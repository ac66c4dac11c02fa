/*
 * Sends one command byte with its data through the master controller and waits up to one second
 * for the matching reply. FrameHandled takes a frame starting with the command byte, or a type-4
 * frame carrying it as second byte, stores it and wakes the thread in processCommand.
 * getAckResultWait and getFrameResultWait run processCommand and read the stored frame as
 * acknowledgement or payload. LCD frames seen meanwhile go to the controller's DSC master.
 */
package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.intf.MasterCmdData;
import de.vellenia.healthlab.heally.intf.MasterCmdProcessor;
import de.vellenia.healthlab.heally.intf.MasterResponder;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class TSimpleMasterCommand implements MasterResponder,MasterCmdProcessor {
    
    static private final long CommandTimeoutMS = 1000;

    private MasterCmdData cmdData;
    private TMasterController control;
    /**
     * First accepted reply, or null while waiting or after a timeout; once set, FrameHandled
     * ignores further frames.
     */
    private byte[] resultFrame;

    public TSimpleMasterCommand(TMasterController controller, MasterCmdData cmdData) {
        super();
        this.cmdData = cmdData;
        this.control = controller;
        resultFrame = null;
    }

    public TSimpleMasterCommand(TMasterController controller, final TrcHL5Cmd hcmd) {
        super();
        // Reads the TrcHL5Cmd fields at each call, so later changes to TX_data or HCmd are seen.
        this.cmdData = new MasterCmdData() {
            @Override
            public byte[] getCMDData() {
                return hcmd.TX_data;
            }

            @Override
            public byte getCMDByte() {
                return hcmd.HCmd;
            }
        };
        this.control = controller;
        resultFrame = null;
    }

    public long getCommandTimeoutMS() {
        return CommandTimeoutMS;
    }

    @Override
    public void processCommand() {
        byte cmd = cmdData.getCMDByte();
        // Cleared before queueing so a reply from an earlier run is not taken for this one.
        resultFrame = null;
        control.setResponder(this);
        control.TX_QueueCmd(cmd, cmdData.getCMDData());
        long timeStart = System.currentTimeMillis();
        try {
            while (resultFrame == null) {
                synchronized (this) {
                    // Checked under the lock the reply's notify takes, so it cannot slip past.
                    if (resultFrame == null)
                        this.wait(getCommandTimeoutMS());
                }
                // Measured from the start, so wakeups without a reply do not extend the wait.
                if (System.currentTimeMillis() > timeStart + getCommandTimeoutMS()) {
                    control.setResponder(null);
                    return;
                }
            }
        } catch (InterruptedException e) {
            control.setResponder(null);
            return;
        }
        control.setResponder(null);
    }

    /**
     * True for a two-byte reply ending in RPY_Ack or a three-byte type-4 reply ending in RPY_Ack,
     * and then the frame is cleared; a timeout gives false.
     */
    public boolean getAckResultWait() {
        processCommand();
        boolean result = false;
        if (resultFrame != null) {
            if (resultFrame.length == 2 && resultFrame[1] == THCC_Cmd.RPY_Ack) {
                result = true;
                resultFrame = null;
            } else if (resultFrame.length == 3) {
                result = ((resultFrame[0] == 4) && (resultFrame[2] == THCC_Cmd.RPY_Ack));
                if (result) {
                    resultFrame = null;
                }
            }
        }
        return result;
    }

    /**
     * Returns the raw reply, or null on timeout and on a NAK in either the two-byte or the
     * three-byte type-4 form.
     */
    public byte[] getFrameResultWait() {
        byte[] result;
        processCommand();
        result = resultFrame;
        if (result == null) {
            return result;
        }
        if (result.length == 2) {
            if (result[1] == THCC_Cmd.RPY_NAK) {
                return null;
            }
        }
        if (result.length == 3) {
            if ((result[0] == 4) && (result[2] == THCC_Cmd.RPY_NAK)) {
                return null;
            }
        }
        return result;
    }

    @Override
    public boolean FrameHandled(byte[] frame) {
        boolean result = false;
        if ((frame != null) && (resultFrame == null)) {
            try {
                switch (frame[0]) {
                    // LCD frames update the LCD state and then still pass the command-byte test
                    // below.
                    case THCC_Cmd.CmdUni_LCDStatus:
                    case THCC_Cmd.CmdReadLCD:
                        control.getDSC_Master().setLCDstate(
                            new ByteArrayInputStream(frame, 1, frame.length - 1));
                        break;
                    // A type-4 frame names the answered command in its second byte, as in 4, cmd,
                    // RPY_Ack.
                    case 4:
                        if (frame[1] == cmdData.getCMDByte()) {
                            resultFrame = frame;
                            synchronized (this) {
                                this.notifyAll();
                                return true;
                            }
                        }
                        break;
                }

            } catch (IOException e) {

                e.printStackTrace();
            }

            // A frame starting with the command byte itself is taken as the direct reply.
            if (frame[0] == cmdData.getCMDByte()) {
                resultFrame = frame;
                synchronized (this) {
                    this.notifyAll();
                    result = true;
                }
            }

        }
        return result;
    }
}
