/*
 * Passes objects between threads through an unbounded queue: put and close never block, and close
 * queues an end marker. get waits for the next item, returning null at the marker and on every
 * later call.
 */
package com.renririx.ooxml.common;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ObjectPipe<T>
{
	private BlockingQueue<ObjectWrapper> queue;
	private boolean finished;
	
	
	public ObjectPipe() {
		queue = new LinkedBlockingQueue<ObjectWrapper>();
		finished = false;
	}
	
	public void put( T object ){
		queue.add(new ObjectWrapper<T>( false , object ));
	}
	
	public void close(){
		queue.add(new ObjectWrapper<T>( true , null ));
	}
	
	public T get(){
		
		if( finished )
			return null;
		
		while(true)
		{
			try
			{
				// Interruptions while waiting are ignored and the wait retried, so get returns
				// only on an item or the end marker.
				ObjectWrapper ow = queue.take();
				if( ow.endOfStream )
				{
					finished =true;
					return null;
				}
				
				return (T)ow.object;
				
			}catch (InterruptedException e) {}				
		} 
	}
	
	private class ObjectWrapper<T>
	{
		private boolean endOfStream;
		private T object;
		
		ObjectWrapper( boolean endOfStream , T object )
		{
			this.endOfStream=endOfStream;
			this.object=object;
		}
	}

}
