/*
 * Marks a member as a function pointer; it adds nothing to DescriptorMember.
 */
package com.ibm.dtfj.sov.data;

public class FunctionPtrDescriptor extends DescriptorMember {

}
