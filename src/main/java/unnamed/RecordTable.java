/*
 * Holds moves as four-byte records, each holding two from/to pairs, in a Vector kept in insertion
 * order. write stores a count byte followed by four bytes per record, and read parses that same
 * layout. The casts in write and read need the streams to already be Data streams.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class RecordTable 
{
	private Vector entries = new Vector();
	
	public void addEntry(int myFrom, int myTo, int itsFrom, int itsTo)
	{
		// The int arguments are narrowed to bytes, so 200 is stored as -56.
		byte move[] = new byte[4];
		move[0] = (byte)myFrom;
		move[1] = (byte)myTo;
		move[2] = (byte)itsFrom;
		move[3] = (byte)itsTo;
		entries.addElement(move);
	}

	public void clear()
	{
		entries.removeAllElements();
	}
	
	public Vector getEntries()
	{
		return entries;
	}
	
	public void write(OutputStream out) throws IOException
	{
		DataOutputStream dos = (DataOutputStream)out;
		
		// entry count is stored as a single byte
		dos.writeByte(entries.size());
		if(entries.size() > 0){
			Enumeration e = entries.elements();
			while(e.hasMoreElements()){
				byte m[] = (byte[])e.nextElement();
				dos.writeByte(m[0]);
				dos.writeByte(m[1]);
				dos.writeByte(m[2]);
				dos.writeByte(m[3]);
			}
		}
	}
	
	public void read(InputStream in) throws IOException
	{
		DataInputStream dis = (DataInputStream)in;
		
		// The count is read unsigned, giving 0 to 255.
		int entries_no = dis.readUnsignedByte();
		for(int i = 0; i < entries_no; i++){
			byte[] m = new byte[4];
			m[0] = dis.readByte();
			m[1] = dis.readByte();
			m[2] = dis.readByte();
			m[3] = dis.readByte();
			// Records are appended to any existing entries, so call clear first to replace them.
			entries.addElement(m);
		}
	}
}
