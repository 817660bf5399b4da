package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.org.omg.CORBA.Repository;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.org.omg.SendingContext._CodeBaseImplBase;

import java.util.Hashtable;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A CodeBase that delegates to a remote codebase server, identified by its
 * IOR, and caches the implementations, value descriptions and bases it
 * returns.
 */
public class FVDCodeBaseDelegate extends _CodeBaseImplBase {
	// We hang on to the code base server IOR. When called, we first check
	// for the requested information locally, and if we don't find it, we
	// delegate to the code base server.
	//
	// get_ir() always reports that there is no interface repository.
	//

	private Hashtable implementations = null;
	private Hashtable fvds = null;
	private Hashtable bases = null;
	private org.omg.CORBA.ORB orb;
	private IOR codeBaseServerIOR;
	private CodeBase codeBaseObj = null;

	/**
	 * A null IOR is rejected with MARSHAL, COMPLETED_NO. The public constructor accepts null and
	 * only fails once a lookup needs the server.
	 */
	public static FVDCodeBaseDelegate createFVDCodeBaseDelegate(org.omg.CORBA.ORB aOrb, IOR aCodeBaseServerIOR) {
		if (aCodeBaseServerIOR == null)
			throw new MARSHAL("No sending context", 1229125869, CompletionStatus.COMPLETED_NO);
		else
			return new FVDCodeBaseDelegate(aOrb, aCodeBaseServerIOR);
	}

	public FVDCodeBaseDelegate(org.omg.CORBA.ORB aOrb, IOR aCodeBaseServerIOR) {
		orb = aOrb;
		codeBaseServerIOR = aCodeBaseServerIOR;
	}

	public Repository get_ir() {
		return null;
	}

	public String implementation(String x) {

		String result = null;

		// Each table is created on first use, so the first lookup for any key always asks the
		// remote codebase.
		if (implementations == null)
			implementations = new Hashtable();
		else
			result = (String) implementations.get(x);

		if (result == null) {
			result = getCodeBaseObj().implementation(x);
			// Null results are not cached, because Hashtable rejects null values. An unknown id
			// therefore goes to the server on every call.
			if (result != null)
				implementations.put(x, result);
		}

		return result;
	}

	/**
	 * Results keep the order of the input, with null wherever the server has no answer.
	 */
	public String[] implementations(String x[]) {
		String[] results = new String[x.length];
		for (int i = 0; i < x.length; i++) {
			results[i] = implementation(x[i]);
		}
		return results;
	}

	public FullValueDescription meta(String x) {

		FullValueDescription result = null;

		if (fvds == null)
			fvds = new Hashtable();
		else
			result = (FullValueDescription) fvds.get(x);

		if (result == null) {
			result = getCodeBaseObj().meta(x);
			if (result != null)
				fvds.put(x, result);
		}

		return result;

	}

	public FullValueDescription[] metas(String x[]) {
		FullValueDescription[] result = new FullValueDescription[x.length];
		for (int i = 0; i < x.length; i++) {
			result[i] = meta(x[i]);
		}
		return result;
	}

	public String[] bases(String x) {

		String[] result = null;

		if (bases == null)
			bases = new Hashtable();
		else
			result = (String[]) bases.get(x);

		if (result == null) {
			result = getCodeBaseObj().bases(x);
			if (result != null)
				bases.put(x, result);
		}

		// The cached array itself is returned, so every caller shares one instance per id.
		return result;
	}

	private CodeBase getCodeBaseObj() {
		if (codeBaseObj == null) {
			// The remote reference is resolved once, by stringifying the IOR, and then reused. If
			// the delegate unmarshal fails, codeBaseObj is still kept.
			codeBaseObj = CodeBaseHelper.narrow(orb.string_to_object(codeBaseServerIOR.stringify()));
			try {
				((ClientDelegate) ((ObjectImpl) codeBaseObj)._get_delegate()).unmarshal(codeBaseServerIOR);
			} catch (Exception unexpected) {
				// Failures here are ignored.
			}
		}
		return codeBaseObj;
	}
}
