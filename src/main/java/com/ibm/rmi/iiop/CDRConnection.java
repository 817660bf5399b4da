package com.ibm.rmi.iiop;

import com.ibm.org.omg.SendingContext.CodeBase;

/**
 * What the CDR streams need from their connection: the negotiated code sets,
 * the next fragment of a message and the sender's CodeBase.
 */
public interface CDRConnection
{
    public int getCharCodeSet();

    public int getWCharCodeSet();

    public CDRInputStream getNextFragment(int requestId, int messageType);

    public CodeBase getFVDCodeBase();
}
