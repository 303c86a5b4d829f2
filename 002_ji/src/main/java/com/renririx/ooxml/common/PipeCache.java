/*
 * Holds back the most recent BlockContent items before writing them to a BlockContentPipe. add
 * pushes the oldest items out once more than cacheSize are held, and flush writes the rest in
 * order.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.flowmodel.BlockContent;

import java.util.LinkedList;

public class PipeCache
{
	private BlockContentPipe blockContentPipe;
	private int cacheSize = 0;
	private LinkedList<BlockContent> blockContents;
	
	public PipeCache( BlockContentPipe blockContentPipe , int cacheSize )
	{
		blockContents = new LinkedList<BlockContent>();
		this.blockContentPipe = blockContentPipe;
		this.cacheSize=cacheSize;
	}
	
	public void add( BlockContent blockContent )
	{
		blockContents.add(blockContent);
		
		// With cacheSize 2, adding A, B, C puts A into the pipe; with cacheSize 0 each item passes
		// straight through.
		while(blockContents.size()>cacheSize)
		{
			blockContentPipe.put( blockContents.pollFirst() );
		}
		
	}
	
	public void flush()
	{
		while(blockContents.size()>0)
		{
			blockContentPipe.put( blockContents.pollFirst() );
		}
	}

	/**
	 * @return the blockContents
	 */
	public LinkedList<BlockContent> getBlockContents()
	{
		return blockContents;
	}


}
