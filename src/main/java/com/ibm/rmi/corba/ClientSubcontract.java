package com.ibm.rmi.corba;

/**
 * The client side of a subcontract: the delegate of a stub, holding its reference.
 */
public abstract class ClientSubcontract extends org.omg.CORBA_2_3.portable.Delegate
{
    public abstract void setOrb(ORB orb, com.ibm.rmi.IOR ior);

    public abstract com.ibm.CORBA.iiop.IOR marshal();
}
