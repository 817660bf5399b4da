package com.ibm.CORBA.iiop;

import com.ibm.CORBA.ras.ORBRas;

import java.util.Properties;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;

/**
 * Provides default implementations for some of the methods in the PropertyManager interface.
 */
public abstract class DefaultPropertyManager implements PropertyManager {
    protected ORB orb;

    protected Properties props;

    /**
     * Sets the property if isPropertySettable allows it; otherwise the attempt is rejected and
     * false is returned.
     */
    public boolean setProperty(String name, String value) {
        // With the default isPropertySettable this always returns false and props is left
        // unchanged.
        if (isPropertySettable(name)) {
            props.setProperty(name, value);
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(8208L, this,
                        "setProperty(Name,Value)", "property: " + name + " is now set to: " + value);
            return true;
        }
        if (ORBRas.isTrcLogging)
            ORBRas.orbTrcLogger.trace(8208L, this,
                    "setProperty(Name,Value)", "attempt to set property: " + name + " rejected");

        return false;
    }

    public String getProperty(String name) {
        return props.getProperty(name);
    }

    /**
     * initializes the manager. NOTE: any implementation which overrides init() must do the same
     * steps.
     */
    public void init(ORB orb) {
        // orb must be set before readProperties is called, since the property set is read through
        // it. Overrides of init must keep this order.
        this.orb = orb;
        setInitialProperties(orb.readProperties(this, this.getPropertyNames(),
                this.getAppletURLPropertyNames()));
    }

    /**
     * Indicates whether the named property may be set; by default no property is settable.
     */
    protected boolean isPropertySettable(String name) {
        return false;
    }

    /**
     * Effect the set of external potentially overridable properties. This method is called by init
     * and may also be called directly if another delegate's initializations should take
     * precedence.
     */
    protected void setInitialProperties(Properties externalProps) {
        // Replaces the whole property set rather than merging, so a later call takes precedence
        // over init.
        props = externalProps;
    }

    /**
     * Get array of property names that which may define applet host and applet port.
     */
    public String[] getAppletURLPropertyNames() {
        // The default is an empty array: no properties define the applet host or port.
        return (new String[0]);
    }

    /**
     * Indicates whether a property is overridable.
     */
    protected boolean isOverridable(String name) {
        return (false);
    }

    /**
     * called by another PropertyManager to indicate that the ORB delegate has lost management of a
     * property that it had previously owned
     */
    public void override(String propertyName, PropertyManager overridingManager) {
        // With the default isOverridable this always throws BAD_PARAM with COMPLETED_NO.
        if (isOverridable(propertyName)) {
            if (ORBRas.isTrcLogging)
                ORBRas.orbTrcLogger.trace(4112L, this, "override:199", " property "
                        + propertyName + " is now managed by " + overridingManager);
        } else {
            throw new BAD_PARAM(
                    "Invalid property name: " + propertyName + " already managed by " + this,
                    1229124130, CompletionStatus.COMPLETED_NO);
        }
    }
}
