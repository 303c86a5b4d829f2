package ji.v1event;

import ji.awt.jiThreadFactory;
import ji.res.jiRepository;

import valritor.logging.jiLogManager;
import valritor.util.jiBaseUtil;

/**
 *
 * <p> simply dispatches an event after a specified time out period</p>
 * <br>Note - it is not necessary to call run this it is started when construcuted </br>
 */
public class jiDelayedEventDispatcher implements Runnable{

	private static final boolean DEBUG=false;
	/** <code>ID</code> - application identifier */
	private String parentId;

	private jiStatusListener listener;
	/** <code>TYPE</code> status event type to send */
	int eventType;
	
	/**
	 * Absolute deadline in milliseconds, e.g. created at 1000 with timeOut 500 gives 1500.
	 */
	long timeOutTime;
	
	boolean skipResourceCheck;
	
	/**
	 * Written by terminate on another thread and read by the loop; it is not volatile.
	 */
	boolean running;
	
	boolean terminated=false;
	
	/**
	 * Set once the timed event has been sent, so the exit check does not send it a second time.
	 */
	boolean fired=false;
	
	/** 
	 * @param id is the application identifier
	 * @param listener is callback listener
	 * @param status is the EventMessage type to send
	 * @param timeOut is the time to wait before sending the status event
	 * provided the class has not been terminated
	 */

	public jiDelayedEventDispatcher(
			String id,
			jiStatusListener listener,
			int status,
			int timeOut){
		this(id,listener,status,timeOut,false);
	}

	/**
	 * @param id is the application identifier
	 * @param listener is callback listener
	 * @param status is the EventMessage type to send
	 * @param timeOut is the time to wait before sending the status event
	 * provided the class has not been terminated
	 * @param skipResourceCheck
	 */
	
    public jiDelayedEventDispatcher(
    		String id,
            jiStatusListener listener,
            int status,
            int timeOut,
            boolean skipResourceCheck) {
    	this.skipResourceCheck=skipResourceCheck;
        this.listener = listener;
        parentId = id;
        eventType = status;
        // A negative or zero timeOut makes the deadline already due, so the event fires on the
        // first check.
        timeOutTime=System.currentTimeMillis()+timeOut;
        // The thread is started from the constructor, so callers must not call run themselves.
        start();
    }

    public void run() {
        while(running){
        	try{
	        	// Strictly later than the deadline; the loop wakes every 100 ms, so firing can lag
	        	// by up to that much.
	        	if(running && timeOutTime < System.currentTimeMillis()){
	        		if (listener!=null) {
	        			listener.statusChanged(new jiStatusEvent(this,eventType,""));
	        		}
	        		running=false;
	        		fired=true;
	        		// Stops the loop at once without sleeping again.
	        		continue;
	        	}
	            jiBaseUtil.sleep(100, 1080, parentId);
        	}catch(Exception ex){
        		jiLogManager.handleException(parentId,ex);
        	}
        }
        // A terminated dispatcher does not send the event.
        if (!terminated && !fired && listener!=null) {
        	listener.statusChanged(new jiStatusEvent(this,eventType,""));
        }
        // Drops the listener so it is not held after the thread ends.
        listener=null;
    }
    
    /**
     * starts the dispatching thread
     * 
     */
    
	private final void start(){
		// With no listener no thread starts, and running stays false.
		if (listener==null) {
			return;
		}
		try{
			// Unless the check is skipped, the thread starts only when button icons are cached;
			// otherwise nothing is ever sent.
			if(
				skipResourceCheck || jiRepository.isButtonIconsCached(parentId)
			){
				running=true;
				jiThreadFactory.createAndStart(parentId, this, Thread.MIN_PRIORITY);
			}
		}catch(Exception ex){
			jiLogManager.handleException(parentId,ex);
		}
	}
	
	/**
	 * Ends the wait; if the event has not fired yet, it is not sent.
	 */
	public final void terminate() {
		terminated=true;
		running=false;
	}
}
