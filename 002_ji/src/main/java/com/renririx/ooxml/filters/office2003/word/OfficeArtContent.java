/*
 * Parses the OfficeArt drawing data that a FileInformationBlock locates in a stream. The data is
 * one DrawingGroup record followed by a run of drawings, each made of a one-byte dgglbl and a
 * DrawingContainer record. The constructor fills DrawingGroupData and Drawings once.
 * GetShapeContainer later searches those drawings for the shape container that holds a given shape
 * id.
 */
package com.renririx.ooxml.filters.office2003.word;

import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.DrawingGroup;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.GroupContainer;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Record;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.Shape;
import com.renririx.ooxml.filters.office2003.OfficeDrawing.ShapeContainer;
import com.renririx.structuredstorage.reader.VirtualStream;
import com.renririx.structuredstorage.reader.VirtualStreamReader;

import java.util.ArrayList;


public class OfficeArtContent
{
	public DrawingGroup DrawingGroupData;
	public ArrayList Drawings;

	public OfficeArtContent(FileInformationBlock FIB, VirtualStream VS)
	{
		VirtualStreamReader vsr = new VirtualStreamReader(VS);

		VS.Seek(FIB.fcDggInfo, 0);

		// When lcbDggInfo is zero, DrawingGroupData and Drawings are both left null.
		if(FIB.lcbDggInfo > 0)
		{
			// This is the absolute stream offset one past the drawing data; drawings are read
			// until the reader reaches it.
			int end = (int)(FIB.fcDggInfo + FIB.lcbDggInfo);
	
			// The first record in the block is taken as the DrawingGroup, and the rest are
			// drawings.
			DrawingGroupData = (DrawingGroup)Record.ReadRecord(vsr);

			Drawings = new ArrayList();

			while(vsr.GetPos() < end)
			{
				OfficeArtWordDrawing d = new OfficeArtWordDrawing();

				d.dgglbl = vsr.ReadByte();

				Record h = null;

				d.container = (DrawingContainer)Record.ReadRecord(vsr);

				// Stores, in the Index field of each group or shape container, its position within
				// the parent's Children list; other child records are left as they are.
				for(int i=0; i<d.container.Children.size(); i++)
				{
					h = d.container.Children.get(i);

					// 0xf003: group container, 0xf004: shape container
					if(h.TypeCode == (long)(0xf003))
					{
						GroupContainer g = (GroupContainer)d.container.Children.get(i);
						g.Index = i;
						d.container.Children.set(i,g);
					}
					else if(h.TypeCode == (long)(0xf004))
					{
						ShapeContainer sc = (ShapeContainer)d.container.Children.get(i);
						sc.Index = i;
						d.container.Children.set(i,sc);
					}
				}

				Drawings.add(d);

			}

		}

	}
	
	public final ShapeContainer GetShapeContainer(int spid)
	{

		ShapeContainer ret = null;

		for(int i=0;i<Drawings.size(); i++)
		{
			OfficeArtWordDrawing d = (OfficeArtWordDrawing)Drawings.get(i);

			// Only the first GroupContainer child of each drawing is searched, and drawings
			// without one are skipped.
			GroupContainer gc = d.container.FirstChildWithType(GroupContainer.class);

			if(gc != null)
			{

				// Starting at 1 means the group's first child is never compared.
				for(int j=1;j<gc.Children.size();j++)
				{
					Record r = gc.Children.get(j);

					if(r.TypeCode == (long)(0xf003))
					{
						GroupContainer g = (GroupContainer)r;

						// A nested group is matched through its first child, a ShapeContainer
						// whose second child is read as the Shape; a direct shape container's
						// first child is the Shape.
						ShapeContainer sc = (ShapeContainer)g.Children.get(0);

						Shape s = (Shape)sc.Children.get(1);

						if(s.spid == spid)
						{
							ret = sc;
							break;
						}

					}
					else if(r.TypeCode == (long)(0xf004))
					{
						ShapeContainer ss = (ShapeContainer)r;

						Shape s = (Shape)ss.Children.get(0);

						if(s.spid == spid)
						{
							ret = ss;
							break;
						}
					}
				}
			}
			else
			{
				continue;
			}

			if(ret != null)
				break;
		}

		return ret;
	}

}
