package com.ibm.rmi.iiop;

/**
 * The singleton ORB (org.omg.CORBA.ORBSingletonClass): ORB.init() without
 * arguments. It has no listener or connections until used.
 */
public class ORBSingleton extends ORB
{
}
