/*
 * Keeps one channel's recent samples in a circular table for plotting. processOnlineData skips
 * other channels, scales each raw value by the descriptor's offset and gain, and stores it at
 * currentIndex. It then advances the index, nulls the slots ahead as a gap and notifies observers,
 * while getX and getY read slots by position.
 */
package de.vellenia.heally.plot;

import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;
import de.vellenia.healthlab.heally.data.THeallyDataProcessor;
import de.vellenia.healthlab.heally.data.TKValue;

import java.util.Observable;
import java.util.Observer;

/**
 * a simple class for buffering channel data in plot samples
 *  
 * @see FastChannelXYDataSource
 */
public class ChannelXYDataSource implements
        THeallyDataProcessor
{
   private int tabSize;
   private float sampleTime;
   private Float[] valueTab;
   private MyObservable notifier;
   private TSatChannelDescriptor channel;
   private TKValue kValue;
   private int currentIndex;

   public ChannelXYDataSource(TSatChannelDescriptor channelDSC, float seconds)
   {
      // One slot per sample over the window: 250 Hz for 4 s gives 1000 slots.
      tabSize = Math.round(channelDSC.getfSampleRate() * seconds);
      // Seconds per slot, e.g. 4 / 1000 = 0.004, which getX scales by.
      sampleTime = seconds / tabSize;
      
      valueTab = new Float[tabSize];
      // Only the last slot starts at 0, and the rest stay null so nothing is drawn there yet.
      valueTab[tabSize-1] = 0.0f;
      notifier = new MyObservable();
      channel = channelDSC;
      kValue = new TKValue();
      currentIndex = 0;
   }


   @Override
   public void processOnlineData(byte channel, int value)
   {
      if(channel == this.channel.getbKennung())
      {
         kValue.decodeHLword(channel, value);
   
         // value types: 1 and 2 carry one sample, 3 carries two samples
         switch(kValue.type)
         {
            case TKValue.TYPE_ONEINT24:
            case TKValue.TYPE_ONEINT16:
               // Scaled value = (raw - offset) / gain, e.g. (1100 - 100) / 10 = 100.0.
               Float val = (float) (kValue.value1 - this.channel.getOffset())
                     / this.channel.getfGain();
               valueTab[currentIndex] = val;
               break;
            case TKValue.TYPE_TWOINT12:
               val = (float) (kValue.value1 - this.channel.getOffset())
                     / this.channel.getfGain();
               valueTab[currentIndex] = val;
   
               // Advance between the two halves so they fill consecutive slots.
               currentIndex = (currentIndex + 1) % tabSize;
               val = (float) (kValue.value2 - this.channel.getOffset())
                     / this.channel.getfGain();
               valueTab[currentIndex] = val;
               break;
            default:
               // Unknown types leave a null hole but still advance the index below.
               valueTab[currentIndex] = null;
               break;
         }
         currentIndex = (currentIndex + 1) % tabSize;
         // Clearing three slots ahead, wrapped by modulo, draws a gap just after the newest value.
         valueTab[currentIndex] = null;
         valueTab[(currentIndex + 1) % tabSize] = null;
         valueTab[(currentIndex + 2) % tabSize] = null;
         notifier.notifyObservers();
      }
   }

   public int getItemCount()
   {
      return tabSize;
   }

   public Number getX(int index)
   {
      if (index >= tabSize)
      {
         throw new IllegalArgumentException();
      }
      // X is the slot's place in the window, not its arrival time, e.g. slot 500 gives 500 * 0.004
      // = 2.0 s.
      return index * sampleTime;
   }

   public Number getY(int index)
   {
      if (index >= tabSize)
      {
         throw new IllegalArgumentException();
      }
      return valueTab[index];
   }

   public void addObserver(Observer observer)
   {
      notifier.addObserver(observer);
   }

   public void removeObserver(Observer observer)
   {
      notifier.deleteObserver(observer);
   }

   class MyObservable extends Observable
   {
      @Override
      public void notifyObservers()
      {
         // Observable only notifies when its changed flag is set, so it is set on every call.
         setChanged();
         super.notifyObservers();
      }
   }

}
