/*
 * A plain data holder for the struct: callers or unmarshaling code fill in the public fields
 * directly. Each field starts null or false, and nothing here checks them.
 */
package com.ibm.org.omg.CORBA.ValueDefPackage;

/**
 * The IDL struct CORBA::ValueDef::FullValueDescription: the description of a
 * value type that a CodeBase gives.
 */
public final class FullValueDescription implements org.omg.CORBA.portable.IDLEntity
{
    public String name = null;
    public String id = null;
    public boolean is_abstract = false;
    public boolean is_custom = false;
    public String defined_in = null;
    public String version = null;
    public org.omg.CORBA.OperationDescription[] operations = null;
    public org.omg.CORBA.AttributeDescription[] attributes = null;
    public org.omg.CORBA.ValueMember[] members = null;
    public org.omg.CORBA.Initializer[] initializers = null;
    public String[] supported_interfaces = null;
    public String[] abstract_base_values = null;
    /**
     * When true, a receiver that lacks this type may read the value as its base_value type.
     */
    public boolean is_truncatable = false;
    public String base_value = null;
    public org.omg.CORBA.TypeCode type = null;

    /**
     * Leaves every field at its default for the caller to assign.
     */
    public FullValueDescription()
    {
    }
}
