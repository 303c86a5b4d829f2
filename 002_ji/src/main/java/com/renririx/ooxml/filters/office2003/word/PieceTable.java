/*
 * Reads a Word piece table and maps character positions to file offsets and text. The constructor
 * first calls GetCount, which walks the CLX bytes to count entries so the FCTable can be sized. It
 * then walks the same bytes again to build Pieces and fill the table. GetAllChars and GetChars
 * read and decode text from a document stream using each piece's offset and encoding. getFFromC
 * looks up the offset of a single character position.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.wordMappers.FCTable;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.util.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PieceTable
{		
	
    /**
     * Maps each character position to its file offset, plus one closing entry mapped to FIB.fcMac.
     */
    private FCTable fcTable = new FCTable();

    public ArrayList Pieces;


	public PieceTable(FileInformationBlock FIB, VirtualStream VS)
	{	
		int max = GetCount(FIB, VS);
		
		fcTable.init(max);

		int clxLength = (int)FIB.lcbClx;

		int fcClx = (int)FIB.fcClx;		

		byte[] buffer = new byte[clxLength];

		VS.Read(buffer, 0, clxLength, fcClx);

		// Pieces is reset here because GetCount already filled it during the counting pass.
		Pieces = new ArrayList();

		boolean process=true;

		int offset = 0;

		while(process)
		{
			try
			{

				// The CLX is a run of entries: type 0x01 entries are skipped, the first 0x02 entry
				// holds the piece table and ends the walk, and any other type byte stops it.
				byte data = buffer[offset];

				if(data == 0x02)
				{	
	
					int lcb = ByteUtils.ToInt32(buffer,offset+1);

					// lcb must fit in the bytes left after the 1-byte type and the 4-byte length;
					// otherwise parsing stops with no pieces added.
					if(lcb < 0 || lcb > buffer.length - offset - 5)
					{
						process = false;
						continue;
					}

					byte[] plc = new byte[lcb];

					System.arraycopy(buffer,offset+5,plc, 0, plc.length);

					// The PLC holds count+1 four-byte positions followed by count eight-byte
					// descriptors, so lcb = 4 + 12*count; lcb 28 gives count 2, with positions at
					// 0, 4 and 8 and descriptors at 12 and 20.
					int count = (lcb - 4) / 12;

					for(int i=0; i<count; i++)
					{
						

						int CPstart = ByteUtils.ToInt32(plc,i*4);
						int CPend   = ByteUtils.ToInt32(plc,(i+1)*4);

						int pdcStart = (((count+1)*4)+(i*8));

						byte[] pdcBytes = new byte[8];
						
						System.arraycopy(plc, pdcStart, pdcBytes, 0, 8);
						
						PieceDescriptor pcd = new PieceDescriptor(pdcBytes);

						pcd.cpStart = CPstart;
						pcd.cpEnd = CPend;
						
						Pieces.add(pcd);
						
						int fcPos = (int) pcd.fc;
						
						// Characters in a piece lie one byte apart in Cp1252 and two bytes apart
						// in the UTF-16 encodings; a UTF-16 piece at fc 1024 covering cp 10 to 13
						// maps them to 1024, 1026 and 1028.
						int fcAdd = 1;
						if(pcd.encoding.equals("UnicodeLittle") 
								|| pcd.encoding.equals("UnicodeBig") 
								|| pcd.encoding.equals("UTF-16"))
						{
							fcAdd = 2;
						}
						
						for(int cp = pcd.cpStart; cp < pcd.cpEnd; cp ++)
						{
							fcTable.put(cp, fcPos); 
							fcPos += fcAdd;
						}
						
					}
					
					int size = fcTable.getCount();
					// Adds one closing entry after the last character, matching the extra entry
					// that GetCount counts.
					fcTable.put(size, FIB.fcMac);
					process = false;

				}
				else if(data == 0x01)
				{
					int cbGrpprl = ByteUtils.ToInt16(buffer,offset+1);

					// Skips the type byte, the 2-byte length and the cbGrpprl property bytes to
					// reach the next entry.
					offset = offset + 1 + 2 + cbGrpprl;						
	
				}
				else
				{
					process = false;
				}
	
			}
			catch(RuntimeException ex)
			{
				process = false;
			}


		}

		

	}	
	
	/**
	 * Repeats the constructor's walk but only counts: one per character position in every piece
	 * plus one closing entry, the size passed to fcTable.init.
	 */
	private int GetCount(FileInformationBlock FIB, VirtualStream VS)
	{
		int clxLength = (int)FIB.lcbClx;

		int fcClx = (int)FIB.fcClx;		

		byte[] buffer = new byte[clxLength];

		VS.Read(buffer, 0, clxLength, fcClx);

		Pieces = new ArrayList();

		boolean process = true;

		int offset = 0;
		int count = 0;

		while(process)
		{
			try
			{
				byte data = buffer[offset];

				if(data == 0x02)
				{	
					int lcb = ByteUtils.ToInt32(buffer,offset+1);

					if(lcb < 0 || lcb > buffer.length - offset - 5)
					{
						process = false;
						continue;
					}

					byte[] plc = new byte[lcb];
					System.arraycopy(buffer,offset+5,plc,0,plc.length);

					int pieceCount = (lcb - 4) / 12;

					for(int i=0;i<pieceCount;i++)
					{
						int CPstart = ByteUtils.ToInt32(plc,i*4);
						int CPend   = ByteUtils.ToInt32(plc,(i+1)*4);

						int pdcStart = ((pieceCount+1)*4)+(i*8);

						byte[] pdcBytes = new byte[8];
						
						System.arraycopy(plc, pdcStart, pdcBytes, 0, 8);
						
						PieceDescriptor pcd = new PieceDescriptor(pdcBytes);

						pcd.cpStart = CPstart;
						pcd.cpEnd = CPend;
						
						Pieces.add(pcd);
						
						int fcPos = (int) pcd.fc;
						
						int fcAdd = 1;
						if(pcd.encoding.equals("UnicodeLittle") 
								|| pcd.encoding.equals("UnicodeBig") 
								|| pcd.encoding.equals("UTF-16"))
						{
							fcAdd = 2;
						}
						for(int cp = pcd.cpStart; cp < pcd.cpEnd; cp ++)
						{
							count ++;
							fcPos += fcAdd;
						}
					}

					count ++;

					process = false;
				}
				else if(data == 0x01)
				{
					int cbGrpprl = ByteUtils.ToInt16(buffer,offset+1);

					offset = offset + 1 + 2 + cbGrpprl;						
				}
				else
				{
					process = false;
				}
			}
			catch(RuntimeException ex)
			{
				process = false;
			}
		}

		return count;
	}
		
	
	/**
	 * Decodes each piece in table order, reading cpEnd - cpStart characters from the piece's
	 * offset in its own encoding, and returns them as boxed Characters.
	 */
	public final ArrayList GetAllChars(VirtualStream VS)
	{
        ArrayList chars = new ArrayList();
				
		for(int i=0;i<Pieces.size();i++)
		{
			PieceDescriptor p = (PieceDescriptor)Pieces.get(i);

			int size = p.cpEnd - p.cpStart;

			if (p.encoding.equals("UnicodeLittle") || p.encoding.equals("UnicodeBig") || p.encoding.equals("UTF-16"))
			{
				size = size * 2;
			}

			int end = size + (int)p.fc;

			byte[] buffer = new byte[end-(int)p.fc];

			VS.Read(buffer,0,buffer.length,(int)p.fc);

			char[] c = null;

			try 
			{
				c = new String(buffer, p.encoding).toCharArray();
			} 
			catch (UnsupportedEncodingException e) 
			{
			}
	
			for(int j=0; j < c.length; j++)
			{
				char tempChar = c[j];
		        
				chars.add(new Character(tempChar));
			}
			
		}
		
		return chars;
			
	}
	
	private void AddCharacterToArrayList(ArrayList list, Character character)
	{
		if (character.charValue() == (byte)character.charValue())
			list.add(new Byte((byte)character.charValue()));
		else
			list.add(character);
	}
	
	/**
	 * Scans pieces in order and compares CPstart and CPend directly with each piece's file offset
	 * fc and byte end; both bounds also serve as stream offsets for the reads.
	 */
	public final ArrayList GetChars(int CPstart,int CPend,VirtualStream VS)
	{
		ArrayList chars = new ArrayList();

		for(int i=0;i<Pieces.size();i++)
		{
			
			PieceDescriptor p = (PieceDescriptor)Pieces.get(i);
				
			int size = p.cpEnd - p.cpStart;
			
			if (p.encoding.equals("UnicodeLittle") || p.encoding.equals("UnicodeBig") || p.encoding.equals("UTF-16"))
			{
				size = size * 2;
			}

			int end = (int)p.fc+size;

			// Pieces whose byte range ends before CPstart are skipped.
			if(end >= CPstart)
			{ 
							
				// The range starts inside this piece and runs past it, so bytes from CPstart to
				// the piece end are read and the scan goes on to later pieces.
				if(CPstart >= p.fc && CPend > end)
				{
					
					byte[] buffer = new byte[end-CPstart];

					VS.Read(buffer,0,buffer.length,CPstart);

					char[] c = null;

					try 
					{
						c = new String(buffer, p.encoding).toCharArray();
					} 
					catch (UnsupportedEncodingException e) 
					{
					}

					for(int j=0; j < c.length; j++)
					{
						char tempChar = c[j];
						
						chars.add(new Character(tempChar));
					}

				}
				else if(CPstart <= p.fc && CPend >= end)
				{
					byte[] buffer = new byte[end-(int)p.fc];

					VS.Read(buffer,0,buffer.length,(int)p.fc);

					char[] c = null;

					try 
					{
						c = new String(buffer, p.encoding).toCharArray();
					} 
					catch (UnsupportedEncodingException e) 
					{
					}

					for(int j=0; j < c.length; j++)
					{
						char tempChar = c[j];	
												
						chars.add(new Character(tempChar));
					}

				}
				else if(CPstart < p.fc && CPend >= p.fc && CPend <= end)
				{
	
					byte[] buffer = new byte[CPend-(int)p.fc];

					VS.Read(buffer,0,buffer.length,(int)p.fc);

					char c[] = null;

					try 
					{
						c = new String(buffer, p.encoding).toCharArray();
					} 
					catch (UnsupportedEncodingException e) 
					{
					}

					for(int j=0; j < c.length; j++)
					{
						char tempChar = c[j];
						
						chars.add(new Character(tempChar));
					}

					return chars;
				}
				else if(CPstart >= p.fc && CPend <= end)
				{
					byte[] buffer = new byte[CPend-CPstart];
					

					VS.Read(buffer,0,buffer.length,CPstart);

					char c[] = null;
					
					try 
					{
						c = new String(buffer, p.encoding).toCharArray();
					} 
					catch (UnsupportedEncodingException e) 
					{
					}

					chars = new ArrayList();	

					for(int j=0; j < c.length; j++)
					{
						char tempChar = c[j];
						
						chars.add(new Character(tempChar));
					}

					return chars;

				}
				else if(CPend < p.fc)
				{
					return chars;	
				}

		
			}
			else
			{
				continue;
			}

		}

		return chars;
        	
	}
	
	public void FileCharacterPositions_clear()
	{
		fcTable.clear();
	}
	
	/**
	 * Returns the file offset that the constructor stored for character position c.
	 */
	public int getFFromC(int c)
	{
		return fcTable.getF(c);
	}
	
}
