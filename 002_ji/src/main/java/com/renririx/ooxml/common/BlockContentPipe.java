/*
 * Passes flow content blocks through an object pipe and watches them for the first section
 * definition, so that a reader can learn the initial section before draining the pipe. put feeds
 * the pipe and records the section of the first paragraph that carries one. getInitialSection
 * waits on a shared monitor until that happens, the pipe is closed, or two minutes pass. close
 * wakes any waiting reader.
 */
package com.renririx.ooxml.common;

import com.renririx.ooxml.flowmodel.BlockContent;
import com.renririx.ooxml.flowmodel.Paragraph;
import com.renririx.ooxml.flowmodel.Section;

public class
        BlockContentPipe {

    private ObjectPipe<BlockContent> pipe = new ObjectPipe<BlockContent>();
    private Section initialSection;
    private Object syncSection = new Object();
	/**
	 * Set by close and polled by the wait loop in getInitialSection.
	 */
	private boolean closed;

    public void put(BlockContent bc) {
        pipe.put(bc);

        // Only the first section found is kept, and later paragraphs are not inspected.
        if (initialSection == null) {
            //  waiting for first section defined
            if (bc != null && bc.getType() == BlockContent.TYPE_PARAGRAPH) {
                Section sec = ((Paragraph)bc.getContent()).getProps().getSection();

                if (sec != null) {

                    synchronized (syncSection) {
                        initialSection = sec;
                        syncSection.notifyAll();
                    }
                }
            }
        }
    }

    public Section getInitialSection() {
        if (initialSection != null) {
            return initialSection;
        }
        long mss = System.currentTimeMillis(); //  wait start time
        int mst = 100;                         //  wait iteration counter
        long dst = 50;
        while (!closed){
        	if (initialSection != null)
        		break;
        	
        	//  give up after two minutes
        	if (System.currentTimeMillis() - mss >= 120000)
        		break;
        	try {
	            // Each wait lasts at most 50 ms, so the loop rechecks closed and the time limit
	            // even without a notify; an interrupt is swallowed and the loop goes on.
	            synchronized (syncSection) {
	                syncSection.wait(dst);
	            }
        	} catch (InterruptedException ex) {

        	}
            mst--;
        }

        return initialSection;
    }

    public BlockContent get() {
        return pipe.get();
    }


    public void close() {
    	closed = true;
        pipe.close();
        synchronized (syncSection) {
            syncSection.notifyAll();
        }
    }
}
