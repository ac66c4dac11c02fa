/*
 * Sends one command through the master controller and blocks the caller until the command's shared
 * ResultStatus leaves hcc_TimeOut or the timeout passes. Frames handed to FrameHandled take one of
 * two paths: numbered blocks whose payload is appended to the receive data until the requested
 * size is reached and an end block arrives, or a sliced transfer built in TSliceReceiver from
 * header, data and footer frames. processCommand must run first, as it registers this responder
 * and resets the block counter; each handler that ends the command wakes the waiting thread
 * through notifySelf.
 */
package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_LineStatus;
import de.vellenia.healthlab.heally.intf.MasterCmdProcessor;
import de.vellenia.healthlab.heally.intf.MasterResponder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TRCMasterCommand implements MasterResponder, MasterCmdProcessor {
    public static final long CommandTimeoutMS = 3000;
    private TMasterController control;
    /**
     * Next block number the reply must carry: 0 after processCommand, 0xFF once enough data is in,
     * and 0xEFF after a mismatch, which no block byte (0 to 255) can equal, so later numbered
     * frames are ignored.
     */
    private short blk_Expected;
    private TrcHL5Cmd hl5cmd;

    public TRCMasterCommand(TMasterController controller, TrcHL5Cmd hl5cmd) {
        super();
        this.hl5cmd = hl5cmd;
        this.control = controller;
        sliceR = new TSliceReceiver();
    }

    protected long getCommandTimeoutMS() {
        return CommandTimeoutMS;
    }

    protected synchronized void notifySelf() {
        this.notifyAll();
    }

    @Override
    public void processCommand() {
        // Registering before queueing lets a reply that arrives right after TX_QueueCmd reach this
        // object.
        control.setResponder(this);
        blk_Expected = 0;
        // hcc_TimeOut doubles as the waiting state, so a command without a reply ends with
        // hcc_TimeOut still set.
        hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_TimeOut);
        control.TX_QueueCmd(hl5cmd.HCmd, hl5cmd.TX_data);
        long timeStart = System.currentTimeMillis();
        try {
            while (hl5cmd.ResultStatus.getLineStatus() == THCC_LineStatus.hcc_TimeOut) {
                synchronized (this) {
                    this.wait(getCommandTimeoutMS());
                }
                // Measured from the start, so wakeups that leave the status unchanged do not
                // extend the wait.
                if (System.currentTimeMillis() > timeStart + getCommandTimeoutMS()) {
                    control.setResponder(null);
                    return;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait with hcc_Abort, which the caller can tell apart from a
            // timeout.
            hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Abort);
            e.printStackTrace();
        }
        control.setResponder(null);
        return;
    }


    /**
     * Reads three bytes little-endian as an unsigned value: 0x10, 0x02, 0x00 give 0x000210, which
     * is 528.
     */
    public static int bytestoint24(byte[] b, int offset) {
        return (b[offset + 0] & 0xFF) | ((b[offset + 1] & 0xFF) << 8)
            | ((b[offset + 2] & 0xFF) << 16);
    }
    
    
    /**
     * Returns false here, so slave packets never complete the command unless a subclass overrides
     * it to return true.
     */
    public boolean HandleSlavePkt(byte[] frame, TrcHL5Cmd cmd){
        return false;
    }     

    /**
     * Routes a frame by its first byte; true means the frame ended the command with its status
     * set, false that it was ignored or only added data.
     */
    @Override
    public boolean FrameHandled(byte[] frame) {
        boolean result = false;
        if (frame == null) {
            return false;
        }
        try {
            switch (frame[0]) {
                // Both types use the numbered-block logic after the switch, with frame[1] as block
                // number and payload from index 2.
                case THCC_Cmd.CmdBKReadMMCFile:
                case THCC_Cmd.HCC_GetPhysical:
                    break;
                // A header drops earlier slice data, sets state 1 and keeps in frame[1] the
                // command the slice answers.
                case THCC_Cmd.HCC_SLICE_HDR:
                    sliceR.srcSlave = 0;
                    sliceR.slrvSSBcmd = frame[1];
                    sliceR.srcSensor = 0;
                    sliceR.clearData();
                    sliceR.slrvState = 1;
                    sliceR.expectedSize = bytestoint24(frame, 2) & 0x00FFFFFF;
                    return result;
                case THCC_Cmd.HCC_SLICE_D:
                    // Data is accepted only after a header or other data; otherwise the command
                    // ends with hcc_Error.
                    if ((sliceR.slrvState != 1) && (sliceR.slrvState != 2)) {
                        hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Error);
                        notifySelf();
                        return true;
                    }
                    sliceR.addData(frame);
                    sliceR.slrvState = 2;
                    return result;
                case THCC_Cmd.HCC_SLICE_FOOT:
                    // A footer needs at least one data frame before it, and its own bytes are
                    // appended too.
                    if (sliceR.slrvState != 2) {
                        hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Error);
                        notifySelf();
                        return true;
                    }
                    sliceR.addData(frame);
                    sliceR.slrvState = 3;
                    // Only a slice answering this command's HCmd is copied into the receive data
                    // and completes it.
                    if (hl5cmd.HCmd == sliceR.slrvSSBcmd) {
                        hl5cmd.Append_RXdata(sliceR.getData());
                        hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Recvd);
                        notifySelf();
                        return true;
                    }
                    break;
                case THCC_Cmd.HCC_SSB_SLAVE_PKT:
                    if (HandleSlavePkt(frame, hl5cmd))
                    {
                        notifySelf();
                        return true;
                    }
                    return result;
                default:
                    return result;
            }
            // With 300 bytes requested, blocks 0, 1, 2 and onward are appended in order until
            // RX_data holds 300 or more bytes; the counter then becomes 0xFF and a frame numbered
            // 0xFF or 0xFE completes the command.
            if (blk_Expected == (frame[1] & 0xFF)) {
                if (blk_Expected == 0xFF) {
                    hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Recvd);
                    notifySelf();
                    return true;
                } else {
                    hl5cmd.Append_RXdata(frame, 2, (frame.length - 2));
                    blk_Expected++;
                    if (hl5cmd.req_phys_size() <= hl5cmd.RX_data.length) {
                        blk_Expected = 0xFF;
                    }
                }
            } else if ((blk_Expected == 0xFF) && (frame[1] == (byte) 0xFE)) {
                hl5cmd.ResultStatus.setLineStatus(THCC_LineStatus.hcc_Recvd);
                notifySelf();
                return true;
            } else {
                // Printed only at the first mismatch; the counter then stays 0xEFF until
                // processCommand resets it.
                if (blk_Expected != 0xEFF) {
                    System.out
                        .println("Unexpected Block: " + (frame[1] & 0xFF) + " expected: " + blk_Expected);
                }
                blk_Expected = (short) 0xEFF;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects one sliced transfer; slrvState is 1 after a header, 2 after data and 3 after the
     * footer.
     */
    public class TSliceReceiver {
        private ByteArrayOutputStream sdata;
        public int expectedSize;
        public byte slrvSSBcmd;
        public byte slrvState;
        public byte srcSlave;
        public byte srcSensor;

        /**
         * Appends all bytes after the frame's type byte, creating the buffer on first use.
         */
        public void addData(byte[] data) {
            if (sdata == null) {
                sdata = new ByteArrayOutputStream();
            }
            sdata.write(data, 1, data.length - 1);
        }

        public void addData(byte[] frame, int off, int len) {
            if (sdata == null) {
                sdata = new ByteArrayOutputStream();
            }
            sdata.write(frame, off, len);
        }

        public byte[] getData() {
            return sdata.toByteArray();
        }

        public void clearData() {
            if (sdata != null) {
                try {
                    sdata.close();
                } catch (IOException e) {
                }
            }
            sdata = null;
        }
    };

    TSliceReceiver sliceR;


}
