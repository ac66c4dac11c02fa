/*
 * Presents a ChannelXYDataSource as an Androidplot XYSeries with a caller-given title. Incoming
 * online data passes straight through to the data source, and size, X and Y are read directly from
 * its circular table.
 */
package de.vellenia.heally.plot;

import com.androidplot.xy.XYSeries;

import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;

public class HeallyDynamicSeries implements XYSeries,
        THeallyDataProcessor
{
   private String title;
   private ChannelXYDataSource dataSource;

   public String getTitle()
   {
      return title;
   }

   public int size()
   {
      return dataSource.getItemCount();
   }

   public Number getX(int index)
   {
      return dataSource.getX(index);
   }

   public Number getY(int index)
   {
      return dataSource.getY(index);
   }

   @Override
   public void processOnlineData(byte channel, int value)
   {
      dataSource.processOnlineData(channel, value);
   }


   public HeallyDynamicSeries(TSatChannelDescriptor channel, float seconds, String title)
   {
      this.title = title;
      // The channel's sample rate times seconds fixes the slot count that size() reports.
      dataSource = new ChannelXYDataSource(channel, seconds);
   }
}
