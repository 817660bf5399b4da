package com.ibm.rmi.iiop;

/**
 * A GIOP MessageError, sent in reply to a message this ORB cannot read.
 */
public class MessageErrorMessage extends Message
{
    public MessageErrorMessage(byte major, int maxMinor)
    {
        super(major, (byte) maxMinor);
        setType(GIOPMessageError);
    }
}
