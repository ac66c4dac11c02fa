package de.vellenia.heally.plot;

import com.androidplot.xy.XYSeries;

import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;
import de.vellenia.healthlab.heally.data.TKValue;

/**
 * A special datasource class for displaying Heally channel data in a plot.
 * Uses a larger buffer for long term plots with min-max line drawing "tricks"
 * to save display time. Thus only recommended for very long term plots - for
 * normal short term plots the "normal" ChannelXYDataSource is better.
 * 
 * @see ChannelXYDataSource
 */
public class FastChannelXYDataSource implements
	THeallyDataProcessor, XYSeries
{
    /**
     * Number of pixel pairs cleared ahead of the write position to leave a visible gap.
     */
    private int DEAD_PIXELS = 40;

	TSatChannelDescriptor channelDSC;
	float seconds;
	int pixels;
	String title;
	byte channelByte;

	private Float[] valueTab;
	private TKValue kValue;

    //current display values
	private float minValue;
	private float maxValue;

    //values from channelDSC
    private float offset;
    private float gain;

    //internally calculated values
    private float sampleTime; // duration of one sample
	private double pixelTime;  // duration of one pixel
	
	private int currentPixel;  //current pixel to display
	private double currentTime;       // current time (by sample number)
	private double nextPixelTime;     // time of next pixel

	/**
	 * it is sometimes necessary to display other information than the default title of the channelDSC,
	 * so we need a separate title parameter
	 * @param title  the information that is to be displayed instead of the default channelDSC title
     * @param channelDSC     descriptor of Heally channel to display
	 * @param seconds      length of buffer to display
	 * @param pixels       number of plot pixels to display  (pixels <= seconds * samplerate otherwise it will be automatically
     *                     changed to pixels = seconds * samplerate)
	 */
	public FastChannelXYDataSource(
			String title,
			TSatChannelDescriptor channelDSC,
			float seconds,
			int pixels) {
		this.channelDSC = channelDSC;
		this.seconds = seconds;
		this.pixels = pixels;
		this.title = title;
        // More pixels than samples would leave pixels without data, so the count is capped at one
        // per sample and the gap shrunk to a twentieth of it, e.g. 100 Hz * 2 s caps 500 pixels to
        // 200 with a gap of 10.
        if(pixels > channelDSC.getfSampleRate()*seconds){
            pixels = Math.round(channelDSC.getfSampleRate()*seconds);
            this.pixels = pixels;
            DEAD_PIXELS = pixels/20;
        }

        channelByte = channelDSC.getbKennung();
		// Two entries per pixel: the minimum at the even index, the maximum at the odd one.
		valueTab = new Float[pixels * 2];
		kValue = new TKValue();

		minValue = Float.MAX_VALUE;
		// Start values any real sample will replace on the first comparison.
		maxValue = -Float.MAX_VALUE;

        offset = channelDSC.getOffset();
        gain = channelDSC.getfGain();
		sampleTime = 1.0f / channelDSC.getfSampleRate();
		pixelTime = (double) seconds / (double)pixels;

		// Starting at the last pixel means the first finished pixel lands there and writing then
		// wraps to pixel 0.
		currentPixel = pixels-1;       // current pixel to display
		currentTime = 0.0d;           // current time (by sample number)
		nextPixelTime = currentTime + pixelTime;    // time of next pixel
		if (title == null)
			this.title = channelDSC.getChannelLabel();
	}


	/**
	 * Folds one sample into the current pixel's min/max and, once the pixel's time is used up,
	 * stores it and moves to the next pixel.
	 */
	private void advanceOneSample(float val)
	{
		if(val < minValue)
			minValue = val;
		if(val > maxValue)
			maxValue = val;

		/* take the sample and time it onto the pixel
		* pixel starts in the time before it was drawn, but ends at time after drawing
		* thus the last sample before drawing (nextPixelTime) does not
		* have to be taken into account in the max/min calculations
		*/   
			currentTime += sampleTime;
			if(currentTime >= nextPixelTime)
			{
				// Subtracting pixelTime instead of zeroing keeps the remainder, so sample and
				// pixel times that don't divide evenly don't drift.
				currentTime -= pixelTime;
				valueTab[currentPixel*2] = minValue;
				valueTab[currentPixel*2+1] = maxValue;

				currentPixel++;
				if(currentPixel >= pixels)
				{
					currentPixel = 0;
				}

				minValue = Float.MAX_VALUE;
                maxValue = -minValue;
				// Index of the even slot DEAD_PIXELS pixels ahead, wrapped into the table;
				// clearing it keeps a gap moving ahead of the newest pixel.
				int deadPix = ((DEAD_PIXELS + currentPixel) * 2) % (pixels * 2);
				// The first and last pixel pairs are never cleared.
				if (deadPix < pixels * 2 - 2 && deadPix > 0)
				{
					valueTab[deadPix] = null;
                    valueTab[((DEAD_PIXELS + currentPixel) * 2 + 1) % (pixels * 2)] = null;
				}
			}
	}

	@Override
	public void processOnlineData(byte channel, int value)
	{
		if(channel == channelByte)
		{
			kValue.decodeHLword(channel, value);

			// value types: 1 and 2 carry one sample, 3 carries two samples
			switch(kValue.type)
			{
				case TKValue.TYPE_ONEINT24:
				case TKValue.TYPE_ONEINT16:
				{
					// Converts the raw value to physical units using the descriptor's offset and
					// gain read at construction.
					float val = ((float)kValue.value1 - offset)  / gain;
					advanceOneSample(val);
					break;
				}
				case TKValue.TYPE_TWOINT12:
				{
					float val = ((float)kValue.value1 - offset) / gain;
					// Type 3 carries two samples, each advanced on its own so both count toward
					// the pixel timing.
					advanceOneSample(val);
					val = ((float)kValue.value2 - offset) / gain;
					advanceOneSample(val);
					break;
				}
				default:
					break;
			}
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Two points per pixel, so the plot draws a vertical min-max line for each pixel.
	 */
	public int size() {
		return pixels * 2;
	}
	public Number getX(int index) {
        // Both entries of a pair get the same X, e.g. index 7 and 6 both give 3 * pixelTime.
        return ((index & ~1) * pixelTime) / 2.0d;
	}

	public Number getY(int index) {
		return valueTab[index];
	}
    /**
     * Restarts drawing at pixel 0 and clears the first DEAD_PIXELS pairs so old data there is
     * hidden; nextPixelTime is left as it is.
     */
    public void Sync() {
        currentTime = 0.0d;       // current time (by sample number)
        currentPixel = 0;
        for(int i=0;i<DEAD_PIXELS*2;i++)
        {
            valueTab[i] = null;
        }
    }
}
