// Stand-in for the PKCS#11 Java binding com.ibm.pkcs11 (a hardware token's library, not to be had
// here): a handle on an object held by the software token of PKCS11Session, with its attributes
// in memory.
package com.ibm.pkcs11;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PKCS11Object implements Serializable {

    /** Object classes (CKO_*). */
    public static final Integer CERTIFICATE = 1, PUBLIC_KEY = 2, PRIVATE_KEY = 3, SECRET_KEY = 4;
    /** Key types (CKK_*). */
    public static final Integer RSA = 0, DSA = 1, DES = 0x13, DES3 = 0x15;
    /** Certificate type CKC_X_509. */
    public static final Integer X_509 = 0;

    final Map<Integer, Object> attrs = new HashMap<>();
    private final transient List<PKCS11Object> store;

    PKCS11Object(List<PKCS11Object> store) {
        this.store = store;
    }

    /** C_GetAttributeValue: the value of one attribute; private values of sensitive keys are refused. */
    public Object getAttributeValue(int type) {
        Object v = attrs.get(type);
        if (v == null)
            throw new PKCS11Exception(0x12); // CKR_ATTRIBUTE_TYPE_INVALID
        if (Boolean.TRUE.equals(attrs.get(259)) && (type == 17 || (type >= 291 && type <= 296)))
            throw new PKCS11Exception(0x11); // CKR_ATTRIBUTE_SENSITIVE
        return v instanceof byte[] ? ((byte[]) v).clone() : v;
    }

    /** C_DestroyObject. */
    public void destroy() {
        if (store == null || !store.remove(this))
            throw new PKCS11Exception(0x82); // CKR_OBJECT_HANDLE_INVALID
    }

    /** C_GetObjectSize: the bytes of the object's key material or value. */
    public int size() {
        return PKCS11Session.material(this).length;
    }
}
