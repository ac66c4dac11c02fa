package de.vellenia.heally.plot;

import android.os.Parcel;
import android.os.Parcelable;

import de.vellenia.healthlab.heally.comm.TDSC_Master;
import de.vellenia.healthlab.heally.comm.TSatChannelDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** class representing a XML document containing
 *  descriptions for a Heally online display window.
 *  
 *  Implements Parcelable for transmitting XML description via bundles  
 *
 */
public class OnlineDisplayXML implements Parcelable
{
	public final static String TAG_OnlineDisplay = "OnlineDisplay";
	public final static String DISPLAY_TAG = "display";
	public final static String NUMERIC_TAG = "numeric";
	public final static String CHANNEL_TAG = "chan";
	public final static String PLOTS_TAG = "plots";
	public final static String ONEPLOT_TAG = "plot";
	
	public static final String TAG = OnlineDisplayXML.class.getName();
	
	
	//Inner class
	private class ChannelInfo{
		int kennung;
		String label;
		String format;
		int color;
	}
	
	//Inner class
	private class PlotInfo
	{
		String name;
		int seconds;
		List<ChannelInfo> channelList;
	}
	
	private String displayName; //name of this display as set in the xml file
	
	private List<ChannelInfo> numericChannels;
	private List<PlotInfo> plots;

	/**
	 * Reads one channel element; "id" must be present and an integer, the other attributes are
	 * optional.
	 */
	private ChannelInfo getChannel(Node node)
	{
		
		ChannelInfo info = new ChannelInfo();
		NamedNodeMap attrs = node.getAttributes();
		info.kennung = Integer.parseInt(attrs.getNamedItem("id").getNodeValue());
		Node nname = attrs.getNamedItem("label");
		if (nname != null)
		{
			info.label = nname.getNodeValue();
		}
		Node nformat = attrs.getNamedItem("format");
		if (nformat != null)
		{
			info.format = nformat.getNodeValue();
		}
		else							//channel has no format, so generate a generic string output
		{
			// Default number format used when the element gives none.
			info.format = "####0.0##";
		}

		Node ncolor = attrs.getNamedItem("color");
		if (ncolor != null)
		{
			// The color is parsed as hex through long so eight digit values with alpha, above
			// Integer.MAX_VALUE, still fit and wrap into the int's bits.
			info.color = (int)Long.parseLong(ncolor.getNodeValue(),16);
		}
		return info;
	}
	
	private void processDocument(Document document)
	{
		
		// Expects a display element with a name plus numeric and plots elements; any missing one
		// fails with an exception.
		displayName = document.getElementsByTagName(DISPLAY_TAG).item(0).getAttributes().getNamedItem("name").getNodeValue();
		NodeList numericNodes = document.getElementsByTagName(NUMERIC_TAG).item(0).getChildNodes();
		numericChannels = new ArrayList<ChannelInfo>();
		// Loops until item returns null past the end, covering every child node; only chan
		// elements are taken, text and others are skipped.
		for (int i = 0; numericNodes.item(i) != null; i++)
		{
			Node n = numericNodes.item(i);
			if (CHANNEL_TAG.equals(n.getNodeName()))
			{
				ChannelInfo info = getChannel(n);
				numericChannels.add(info);
			}
		}
		
		plots = new ArrayList<PlotInfo>();
		NodeList plotNodes = document.getElementsByTagName(PLOTS_TAG).item(0).getChildNodes();
		for (int i = 0; plotNodes.item(i) != null; i++)
		{
			Node plotsNode = plotNodes.item(i);
			if (ONEPLOT_TAG.equals(plotsNode.getNodeName()))
			{
				PlotInfo iPlot = new PlotInfo();
				iPlot.channelList = new ArrayList<ChannelInfo>();
				iPlot.name = plotsNode.getAttributes().getNamedItem("name").getNodeValue();
				// seconds must be an integer attribute; a fractional value fails to parse.
				iPlot.seconds = Integer.parseInt(plotsNode.getAttributes().getNamedItem("seconds").getNodeValue());
				
				NodeList plotchans = plotsNode.getChildNodes();
				for (int j = 0; plotchans.item(j) != null; j++)
				{
					Node n = plotchans.item(j);
					if (CHANNEL_TAG.equals(n.getNodeName()))
					{
						iPlot.channelList.add(getChannel(n));
					}
				}
				
				plots.add(iPlot);
			}
		}
		
	}
	
	/**
	 * create a new Online Display 
	 *
	 * @param document  Dom document containing online display description
	 */
	public OnlineDisplayXML(Document document)
	{
		processDocument(document);
	}
	
	/**
	 * get the the channel descriptors for the numeric online display (at top of screen)
	 * 
	 * @param masterDSC	channel descriptor master for all channels that are available
	 * @return list of channel descriptor pointers that are used in the numeric display
	 */
	public List<TSatChannelDescriptor> getNumericChannels(TDSC_Master masterDSC)
	{
		TSatChannelDescriptor[] satChannels = masterDSC.getAllSatChannels();
		
		List<TSatChannelDescriptor> result = new ArrayList<TSatChannelDescriptor>();
		for(ChannelInfo channelI : numericChannels)
		{
			for (TSatChannelDescriptor tSatChannelDescriptor : satChannels)
			{
				// Channels are matched by id against all available descriptors; ids with no
				// descriptor are dropped, and duplicate descriptor numbers add each match.
				if (channelI.kennung == tSatChannelDescriptor.getChannelNr().intValue())
				{
					result.add(tSatChannelDescriptor);
				}
			}
		}
		
		return result;		
	}
	

	/**
	 * get format strings for all channels in numeric list
	 * 
	 * @param masterDSC	channel descriptor master for all channels that are available
	 * @return list of format strings for all numeric channels
	 */
	public List<String> getNumericFormats(TDSC_Master masterDSC)
	{
		List<String> result = new ArrayList<String>();
		TSatChannelDescriptor[] satChannels = masterDSC.getAllSatChannels();
		for(ChannelInfo channelI : numericChannels)
		{
			for (TSatChannelDescriptor tSatChannelDescriptor : satChannels)
			{
				if (channelI.kennung == tSatChannelDescriptor.getChannelNr().intValue())
				{
					// Adds a format only where a descriptor matched, so this list lines up index
					// for index with getNumericChannels.
					result.add(channelI.format);
				}
			}
		}
		return result;
	}	
	
	/**
	 * get number of data plots in this online display
	 * 
	 * @return number of plots - well this is sort of an overpowered method becaus it also
	 * returns the plots without channels - so normal use of this method will be 
	 * something like "if (getNumActivePlots(masterDSC) == getNumPlots())"
	 */
	public int getNumPlots()
	{
		return plots.size();
	}
	
	/**
	 * get channel descriptors for one plot
	 * 
	 * @param masterDSC	channel descriptor master for all channels that are available
	 * @param plotNum  number of the desired plot
	 * @return list of channel descriptor pointers that are used in the desired plot
	 */
	public List<TSatChannelDescriptor> getPlotChannels(TDSC_Master masterDSC, int plotNum)
	{
		TSatChannelDescriptor[] satChannels = masterDSC.getAllSatChannels();
		List<TSatChannelDescriptor> result = new ArrayList<TSatChannelDescriptor>();
		for (ChannelInfo channelI : plots.get(plotNum).channelList)
		{
			for (TSatChannelDescriptor tSatChannelDescriptor : satChannels)
			{
				if (channelI.kennung == tSatChannelDescriptor.getChannelNr().intValue())
				{
					result.add(tSatChannelDescriptor);
				}
			}
		}
		return result;
	}
	
	/**
	 * get number of active plots in online display that have at least one channel in the masterDSC
	 * 
	 * @param masterDSC	channel descriptor master for all channels that are available
	 * @return number of plots 
	 */
	public int getNumActivePlots(TDSC_Master masterDSC)
	{
		int num = 0;
		for (int i = 0; i < plots.size(); i++)
		{
			// A plot counts as active only if at least one of its channel ids is available.
			if (getPlotChannels(masterDSC, i).size() > 0)
			{
				num++;
			}
		}
		return num;
	}
	
	/**
	 * get total number of channels in active plots.
	 * (Sum of the number of channels in each plot)
	 * 
	 * @param masterDSC	channel descriptor master for all channels that are available
	 * @return all channels in plots 
	 */
	public int getNumActivePlotsChannels(TDSC_Master masterDSC)
	{
		int num = 0;
		for (int i = 0; i < plots.size(); i++)
		{
			num += getPlotChannels(masterDSC, i).size();
		}
		return num;
	}
	
	/**
	 * get the channel descriptors of all required channels for this online display
	 * 
	 * @param masterDSC	channel descriptor master for all channels that are available
	 * @return all channels at use in this display 
	 */
	public List<TSatChannelDescriptor> getAllChannels(TDSC_Master masterDSC)
	{
		// The result may hold the same descriptor more than once when a channel appears both as
		// numeric and in a plot.
		List<TSatChannelDescriptor> result = getNumericChannels(masterDSC);
		
		for (int i = 0; i < plots.size(); i++)
		{
			result.addAll(getPlotChannels(masterDSC, i));
		}
		return result;
	}
	
	
	/**
	 * get number of seconds displayed in one plot
	 * 
	 * @param plotNum  number of desired plot
	 * @return length
	 */
	public int getPlotSeconds(int plotNum)
	{
		return plots.get(plotNum).seconds;
	}
	
	/**
	 * get name of a plot
	 * 
	 * @param plotNum number of desired plot
	 * @return plot name
	 */
	public String getPlotName(int plotNum)
	{
		return plots.get(plotNum).name;
	}

	/**
	 * get name of display
	 * 
	 * @return display name according to xml description
	 */
	public String getDisplayName()
	{
		return displayName;
	}
	
	/**
	 * get color of a channel curve
	 * 
	 * @param PlotNum  number of plot
	 * @param channelNum  number of channel in plot (not id!)
	 * @return the color value
	 */
	public int getPlotColor(int PlotNum,int channelNum)
	{
		// The index is the position in the plot's channel list as written in the XML, which can
		// differ from the position in getPlotChannels when ids are unmatched.
		return plots.get(PlotNum).channelList.get(channelNum).color;
	}
	
	/*
	 * methods for Parcelable
	 */
	private static final long serialVersionUID = 5741950192839329934L;

	/**
	 * "compatibility layer" for reconstructing the Object from a Bundle
	 * 
	 * @param in the parcel containing this Object
	 */
	public OnlineDisplayXML(Parcel in)
	{
		// Must read fields in exactly the order writeToParcel writes them; numeric channels carry
		// no color and plot channels carry no format.
		int numNum;
		displayName = in.readString();
		numNum = in.readInt();
		numericChannels = new ArrayList<ChannelInfo>();
		for (int i = 0; i < numNum; i++)
		{
			ChannelInfo info = new ChannelInfo();
			info.kennung = in.readInt();
			info.label = in.readString();
			info.format = in.readString();
			numericChannels.add(info);
		}
		numNum = in.readInt();
		plots = new ArrayList<PlotInfo>(numNum);
		for (int i = 0; i < numNum; i++)
		{
			PlotInfo info = new PlotInfo();
			info.name = in.readString();
			info.seconds = in.readInt();
			int nChan = in.readInt();
			info.channelList = new ArrayList<ChannelInfo>(nChan);
			for (int j = 0; j < nChan; j++)
			{
				ChannelInfo c = new ChannelInfo();
				c.kennung = in.readInt();
				c.label = in.readString();
				c.color = in.readInt();
				info.channelList.add(c);
			}
			plots.add(info);
		}
	}
	
	public static final Creator<OnlineDisplayXML> CREATOR = new Creator<OnlineDisplayXML>(){
 
		public OnlineDisplayXML createFromParcel(Parcel in) {
			return new OnlineDisplayXML(in) ;
		}
		
		public OnlineDisplayXML[] newArray(int size) {
			return new OnlineDisplayXML[size];
		}
	};

	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	
	/**
	 * write OnlineDisplayXML object in parcel - so it can be put in an intent bundle
	 * 
	 * @param dest parcel Object
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Field order here is the wire format read back by the Parcel constructor; changing one
		// side requires changing the other.
		dest.writeString(displayName);
		dest.writeInt(numericChannels.size());
		for (int i = 0; i < numericChannels.size(); i++)
		{
			dest.writeInt(numericChannels.get(i).kennung);
			dest.writeString(numericChannels.get(i).label);
			dest.writeString(numericChannels.get(i).format);
		}
		dest.writeInt(plots.size());
		for (int i = 0; i < plots.size(); i++)
		{
			PlotInfo info = plots.get(i);
			dest.writeString(info.name);
			dest.writeInt(info.seconds);
			dest.writeInt(info.channelList.size());
			for (int j = 0; j < info.channelList.size(); j++)
			{
				ChannelInfo c = info.channelList.get(j);
				dest.writeInt(c.kennung);
				dest.writeString(c.label);
				dest.writeInt(c.color);
			}
		}
	}

}
