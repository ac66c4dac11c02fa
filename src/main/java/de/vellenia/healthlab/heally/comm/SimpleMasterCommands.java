/*
 * Factories for single master commands. Each returns a TSimpleMasterCommand bound to the given
 * controller, with a MasterCmdData that supplies the command byte and an optional payload. NOP and
 * ReadLCD send no payload. The other commands use HCC_SetMasterStage with a two-byte payload: a
 * stage byte and a flag byte. The boolean parameters are captured by the anonymous classes, and
 * they change only the flag byte.
 */
package de.vellenia.healthlab.heally.comm;

import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.MasterStage;
import de.vellenia.healthlab.heally.comm.TrcHL5Cmd.THCC_Cmd;
import de.vellenia.healthlab.heally.intf.MasterCmdData;

/**
 * Einfache Befehle an den Master
 */
public class SimpleMasterCommands {

	public static TSimpleMasterCommand CmdNOP(
			final TMasterController controller) {

		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {
				// A null payload gives a frame that carries only the command byte.
				return null;
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdNOP;
			}
		});
	}

	public static TSimpleMasterCommand CmdReadLCD(
			final TMasterController controller) {

		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {
				return null;
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.CmdReadLCD;
			}
		});
	}

	public static TSimpleMasterCommand CmdSetPrepare(
			final TMasterController controller, final boolean dataOnline) {
		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {

				// dataOnline picks 0x03 instead of 0x01; CmdStartRecording uses the same pair.
				byte b2 = (dataOnline) ? (byte) 0x03 : 0x01;

				return new byte[] { MasterStage.sg_Measure, b2 };
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.HCC_SetMasterStage;
			}
		});
	}

	public static TSimpleMasterCommand CmdStartRecording(
			final TMasterController controller, final boolean dataOnline) {

		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {

				byte b2 = (dataOnline) ? (byte) 0x03 : 0x01;

				return new byte[] { MasterStage.sg_Recording, b2 };
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.HCC_SetMasterStage;
			}
		});
	}

	public static TSimpleMasterCommand CmdSetSatOff(
			final TMasterController controller) {
		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {

				// Sets the sg_SatOff stage with the flag byte fixed at zero.
				return new byte[] { MasterStage.sg_SatOff, 0x00 };
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.HCC_SetMasterStage;
			}
		});
	}

	public static TSimpleMasterCommand CmdSetDataOnline(
			final TMasterController controller, final boolean dataOnline) {
		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {

				// Unlike CmdSetPrepare, the values here are 0x02 and 0x00.
				byte b2 = (dataOnline) ? (byte) 0x02 : 0x00;

				return new byte[] { MasterStage.sg_DataOnline, b2 };
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.HCC_SetMasterStage;
			}
		});
	}

	public static TSimpleMasterCommand CmdMasterOFF(
			final TMasterController controller) {

		return new TSimpleMasterCommand(controller, new MasterCmdData() {

			@Override
			public byte[] getCMDData() {

				byte b2 = (byte) 0x08;

				// The stage byte here is the literal 8, not a MasterStage constant, and the flag
				// byte is 0x08 as well.
				byte[] data = { 8, b2 };
				return data;
			}

			@Override
			public byte getCMDByte() {
				return THCC_Cmd.HCC_SetMasterStage;
			}
		});
	}

	public static TSimpleMasterCommand CmdStopMeasure(
			final TMasterController controller) {
		return new TSimpleMasterCommand(controller,
				new MasterCmdData() {

					@Override
					public byte[] getCMDData() {

						// Stopping uses the sg_Measure stage again, with a zero flag byte, while
						// CmdSetPrepare sends 0x01 or 0x03 there.
						return new byte[] { MasterStage.sg_Measure, 0x00 };
					}

					@Override
					public byte getCMDByte() {
						return THCC_Cmd.HCC_SetMasterStage;
					}
				});
	}

}
