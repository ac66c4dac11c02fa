package de.vellenia.heally.opengles;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;
import de.vellenia.healthlab.heally.data.TKValue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL surface under each plot of PlotFragment. It keeps the newest values of its channels in
 * rings of seconds x sample rate values and draws each channel as a line strip in its colour,
 * scaled to the values it holds, whenever requestRender is called.
 */
public class PlotSurfaceView extends GLSurfaceView implements THeallyDataProcessor {

	/** One plotted channel with the ring of its newest values. */
	static class Channel {
		final byte kennung;
		final float offset;
		final float gain;
		final int color;
		final float[] ring;
		int next;   // where the next value goes
		int count;  // values held, at most ring.length

		Channel(TSatChannelDescriptor dsc, int seconds, int color) {
			kennung = dsc.getbKennung();
			offset = dsc.getOffset();
			gain = dsc.getfGain();
			this.color = color;
			ring = new float[Math.max(2, Math.round(seconds * dsc.getfSampleRate()))];
		}

		synchronized void add(int raw) {
			ring[next] = (raw - offset) / gain;
			next = (next + 1) % ring.length;
			if (count < ring.length)
				count++;
		}

		/** The held values, oldest first, as x/y pairs in -1..1; null with fewer than two values. */
		synchronized FloatBuffer lineStrip() {
			if (count < 2)
				return null;
			int first = (next - count + ring.length) % ring.length;
			float min = Float.MAX_VALUE;
			float max = -Float.MAX_VALUE;
			for (int i = 0; i < count; i++) {
				float v = ring[(first + i) % ring.length];
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			float range = (max > min) ? max - min : 1f;
			FloatBuffer strip = ByteBuffer.allocateDirect(count * 2 * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			for (int i = 0; i < count; i++) {
				strip.put(2f * i / (ring.length - 1) - 1f);
				strip.put(2f * (ring[(first + i) % ring.length] - min) / range - 1f);
			}
			strip.flip();
			return strip;
		}
	}

	final List<Channel> channels = new CopyOnWriteArrayList<Channel>();
	private final TKValue kValue = new TKValue();

	public PlotSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRenderer(new LineRenderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void addDataChannel(TSatChannelDescriptor channelDSC, int seconds, int color) {
		channels.add(new Channel(channelDSC, seconds, color));
	}

	@Override
	public synchronized void processOnlineData(byte channel, int value) {
		for (Channel c : channels) {
			if (c.kennung != channel)
				continue;
			kValue.decodeHLword(channel, value);
			switch (kValue.type) {
				case TKValue.TYPE_ONEINT24:
				case TKValue.TYPE_ONEINT16:
					c.add(kValue.value1);
					break;
				case TKValue.TYPE_TWOINT12:
					c.add(kValue.value1);
					c.add(kValue.value2);
					break;
				default:
					break;
			}
		}
	}

	private class LineRenderer implements GLSurfaceView.Renderer {
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0f, 0f, 0f, 1f);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
		}

		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			for (Channel c : channels) {
				FloatBuffer strip = c.lineStrip();
				if (strip == null)
					continue;
				gl.glColor4f(Color.red(c.color) / 255f, Color.green(c.color) / 255f,
						Color.blue(c.color) / 255f, 1f);
				gl.glVertexPointer(2, GL10.GL_FLOAT, 0, strip);
				gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, strip.limit() / 2);
			}
		}
	}
}
