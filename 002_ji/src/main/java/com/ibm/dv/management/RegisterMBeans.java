package com.ibm.dv.management;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import valritor.logging.DynamicLoggerConfiguration;

/**
 * Class to register the mbeans provided.
 */
public class RegisterMBeans {

  /**
   * Registers a new logger configuration MBean under a fixed name; a second call in the same JVM
   * fails with a JMException because the name is already registered.
   */
  public static void register () throws JMException
  {
    // Get the Platform MBean Server
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
 
    // Construct the ObjectName for the MBean we will register
    ObjectName name = new ObjectName( "com.ibm.dv.logger:name=Logger" );

    // Create the MBean.
    DynamicLoggerConfiguration mbean = new DynamicLoggerConfiguration( );
 
    // Register the logger configuration MBean
    mbs.registerMBean( mbean, name ); 
  }
}
