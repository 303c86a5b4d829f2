/*
 * A panel whose validate runs while holding the panel's own monitor and then wakes any threads
 * waiting on that monitor. waitForValidate lets another thread block until a validation in
 * progress releases the monitor. On macOS, unless custom email image rendering is set,
 * waitForValidate returns at once without waiting.
 */
package lorvarix.filter.email;

import javax.swing.JPanel;

import ji.document.jiDocumentConfig;
import ji.util.jiSystemInfoUtil;

import valritor.logging.jiLogManager;

/**
 * Defines some additional validation functionality for a JPanel.
 */
public class jiEmailFrame extends JPanel {

    private static final boolean DEBUG = false;
    private boolean validating;
    private String parentId;

    public jiEmailFrame(String parentId){
        this.parentId=parentId;
        validating=false;
    }

    @Override
    public void validate(){
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
            jiLogManager.logText(parentId, getClass().getName() + ".validate().");
        }
        // Because the monitor is held across super.validate, the synchronized block in
        // waitForValidate cannot be entered until validation has finished. The validating flag is
        // read only for logging.
        synchronized(this){
            validating=true;
            super.validate();
            validating=false;
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
                jiLogManager.logText(parentId, getClass().getName() + ".validate(): validation completed.");
            }
            notifyAll();
        }
    }

    public void waitForValidate(){
        if (!jiDocumentConfig.isSet(parentId, jiDocumentConfig.CUSTOM_EMAIL_IMG_RENDER)
                && jiSystemInfoUtil.isMacOS(parentId))
            return;
        long start=System.currentTimeMillis();
        if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
            jiLogManager.logText(null, getClass().getName() + ".waitForValidate(): validation in progress = " + validating);
        }
        // Entering and leaving the monitor is the whole wait. No wait() is called, so this returns
        // as soon as no validate holds the lock.
        synchronized(this){
            if (jiLogManager.isTrace(jiLogManager.TraceParameter.TRACE_SYNCHRONIZED)) {
                jiLogManager.logText(null, getClass().getName() + ".waitForValidate(): waited " + (System.currentTimeMillis() - start) + "ms.");
            }
        }
    }

    /**
     * Wakes any thread waiting on this panel's monitor without running a validation.
     */
    public void clearWait(){
        synchronized(this){
            notifyAll();
        }
    }

}
