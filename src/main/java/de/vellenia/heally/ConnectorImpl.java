package de.vellenia.heally;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

import javax.microedition.io.StreamConnection;
import javax.net.SocketFactory;

public class ConnectorImpl 
{
	/** Umrechnen Bluetooth-Mac-Adresse in URL-Format 
	 * @param dev Device von dem Adresse generiert werden soll
	 * @return Address im URL-Format
	 */
	public static String BT2URL(BluetoothDevice dev)
	{
		String bta = dev.getAddress();
		bta = bta.substring(0, 2) + bta.substring(3, 5) + bta.substring(6, 8) + bta.substring(9, 11) + bta.substring(12, 14) + bta.substring(15, 17);
		return "btspp://"+bta+":1";
	}
	
	/** Umrechnen einer URL ins menschliche Format der Bluetooth-Adressen 00:00:00...
	 * @param uri URL vom Master in der Form "btspp://0005FF0005FF:1"
	 * @return Bluetooth-Adresse in menschlicher Form
	 */
	public static String Url2BtAddr(String uri)
	{
		Uri u = Uri.parse(uri);
		String h = u.getHost();
		return HostBTAddr(h);
	}
	
	/** Setzt Trennzeichen in eine BT-Adresse ohne Trenner ein, da
	 *  BluetoothAdapter.getRemoteDevice(Adresse) Adressen mit Trennzeichen benötigt.
	 * @param h 12-stellige hexadezimale Adresse ohne Trennzeichen
	 * @return Adresse mit Trennzeichen ':'
	 */
	public static String HostBTAddr(String h)
	{
		// Requires at least 12 characters; shorter input throws. The result is upper-cased because
		// getRemoteDevice accepts only upper-case hex.
		h = h.substring(0, 2) +":"+ h.substring(2, 4)+":" + h.substring(4, 6)+":"+h.substring(6, 8)+":"+h.substring(8, 10)+":"+h.substring(10, 12);
		return h.toUpperCase();
	}
	/**
	 * Returns null when the scheme is neither "socket" nor "btspp". A URL without a scheme makes
	 * getScheme return null, and toLowerCase then throws NullPointerException.
	 */
	public static StreamConnection open(String URL) throws IOException
	{
		StreamConnection conn = null;
		Uri uri = Uri.parse(URL);
		String s = uri.getScheme();
		// Verbindung über TCP/IP Sockets
		if (s.toLowerCase().equals("socket"))
		{
			String host = uri.getHost();
			int port = uri.getPort();
			if (port < 0)
				throw new IOException("Invalid Port");
			final Socket sock = SocketFactory.getDefault().createSocket(host, port); 
			conn = new StreamConnection()
			{
				public OutputStream openOutputStream() throws IOException
				{
					return sock.getOutputStream();
				}
				
				public void close() throws IOException
				{
				  // Both directions are shut down before close so the peer sees end of stream.
				  try {
				    sock.shutdownInput();
				    sock.shutdownOutput();
				  } finally {
				    sock.close();
				  }
				}
				
				public InputStream openInputStream() throws IOException
				{
					return sock.getInputStream();
				}
			};
		}	
		// Verbindung über Android/Linux Bluetooth RFCOMM/SPP Socket
		if (s.toLowerCase().equals("btspp"))
		{ 
			String host = uri.getHost();
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice bd = ba.getRemoteDevice(HostBTAddr(host));
			// This UUID is the standard Serial Port Profile service class.
			final BluetoothSocket bs = bd.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			// Discovery must be cancelled before connect, because an active scan slows the
			// connection down or makes it fail.
			ba.cancelDiscovery();
			// Blocks until connected or throws IOException. The socket is then open, so the
			// returned connection owns it; a failed connect closes it here.
			try {
				bs.connect();
			} catch (IOException e) {
				bs.close();
				throw e;
			}
			conn = new StreamConnection()
			{
				public OutputStream openOutputStream() throws IOException
				{ 
					return bs.getOutputStream();
				}
				
				public void close() throws IOException {
					bs.close();
				}
				
				public InputStream openInputStream() throws IOException
				{
					return bs.getInputStream();
				}
				
			};
		}	

		return conn;
	}
}
