package com.branerio.httpClient.util;

import com.tridium.json.JSONObject;
import com.branerio.httpClient.datatypes.options.BMultiAddOptions;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.CannotValidateException;

/**
 * Utility for the 'create multiple instances of this copy' functionality. Copies are made inside doPrivileged.
 */
public final class MultiAddUtil {
    /** how much each new copy should be offset from the previous */
    private static final int ADD_MORE_COORD_SPACING= 4;

    private MultiAddUtil() {} // static utility

    /**
     * Perform the 'add more but populated from a copy'
     * @param sourceComponent component whose properties we want to use to populate created component instance
     * @param options data with property encodedValues mapped by instancename
     */
    public static void addMulti(BComponent sourceComponent, BMultiAddOptions options) {
        BComponent componentToAddto;
        options.validateOutput();
        JSONObject toCreateJson= new JSONObject(options.getToCreate());
        boolean includeParent=options.getIncludeParent();
        // With includeParent the copies go beside the source's parent, one level higher, so the
        // source must have a grandparent; otherwise they go beside the source itself.
        componentToAddto= includeParent
            ?sourceComponent.getParent().getParent().asComponent()
            :sourceComponent.getParent().asComponent();
        final AtomicInteger index= new AtomicInteger();
        final Iterator<?> jsonKeys=toCreateJson.keys();
        // The copies are made on a separate thread, so this returns before any copy exists. A
        // failure on one key is logged and the loop moves on to the next key.
        new Thread(() -> {
            while (jsonKeys.hasNext()) {
                try {
                    String newName= (String)jsonKeys.next();
                    JSONObject propertiesToPopulate = toCreateJson.getJSONObject(newName);
                    BComplex newInstance= addNewInstance(newName, componentToAddto, sourceComponent, options, propertiesToPopulate);
                    // The index starts at 1 for the first copy, so copy n is shifted by n * 4 on
                    // both axes. With includeParent the wrapping parent copy is the one that is
                    // moved.
                    updateCoords(includeParent ? newInstance.getParent() : newInstance, index.incrementAndGet());
                }
                catch (Exception e) {
                    Log.logStack(Level.SEVERE, Log.MAIN_LOGGER, "Failed to add copy", e, sourceComponent);
                }
            }
        }, "addMoreThread").start();
    }

    /** @see #addMulti */
    private static BComplex addNewInstance(String name, BComponent componentToAddto, BComponent sourceComponent,
                                           BMultiAddOptions options, JSONObject propertiesToPopulate)
        throws IOException {
        // Each key gets a fresh copy of the source, made inside doPrivileged, and its values are
        // overwritten from the JSON strings.
        BComplex newInstance= AccessController.doPrivileged((PrivilegedAction<BComplex>)() -> sourceComponent.newCopy().asComplex());
        Iterator<?> properties=propertiesToPopulate.keys();
        while (properties.hasNext()) { // set each value from the populated string values
            String propertyPath= (String)properties.next();
            // supports 'dotted' properties eg. "comm.settings.inputWatchdog"
            setValueAtDottedPath(newInstance, propertyPath, propertiesToPopulate.getString(propertyPath));
        }
        // Copies are disabled before they are added to the tree, so an 'enabled' copy never starts
        // running.
        disable(newInstance);

        if (options.getIncludeParent()) {
            // The parent is copied too, and the freshly populated instance replaces its own copy
            // of the source, which sits in the same slot.
            BComponent parentCopy= sourceComponent.getParent().asComponent().newCopy().asComponent();
            parentCopy.set(sourceComponent.getPropertyInParent(), newInstance);
            componentToAddto.add(name, parentCopy);
        }
        else
            componentToAddto.add(name, newInstance);
        return newInstance;
    }

    /** support for 'dotted' properties eg. "comm.settings.inputWatchdog" */
    public static BSimple getSimpleAtDottedPath(BComplex complex, String propPath) {
        while (propPath.contains("."))
        {
            int firstDot= propPath.indexOf('.');
            String childName= propPath.substring(0, firstDot);
            propPath= propPath.substring(firstDot+1);
            // Each intermediate segment must name a complex child; a missing or simple child
            // throws.
            complex= complex.get(childName).asComplex().loadSlots();
        }
        complex.loadSlots();
        return complex.get(propPath).asSimple();
    }

    /** support for 'dotted' properties eg. "comm.settings.inputWatchdog" */
    private static void setValueAtDottedPath(BComplex complex, String propPath, String encodedValue) throws IOException {
        // if propPath is a property of an embedded child of this component, recurse
        if (propPath.contains(".")) {
            int firstDot= propPath.indexOf('.');
            String childName= propPath.substring(0, firstDot);
            setValueAtDottedPath(complex.get(childName).asComplex(), propPath.substring(firstDot+1), encodedValue);
        }
        else {
            Property property= complex.getProperty(propPath);
            // A default instance of the property's type is used only to decode the string; only
            // simple types can be decoded this way.
            BObject obj= property.getType().getInstance();
            if (obj.isSimple())
                complex.set(propPath, obj.asSimple().decodeFromString(encodedValue).asSimple());
            else
                throw new CannotValidateException("Only Simple types supported by addMore");
        }
    }

    private static void disable(BComplex newInstance) {
        // disable the instance (if possible, with the 'enabled' property)
        if (newInstance.get("enabled") != null)
            newInstance.set("enabled", BBoolean.FALSE);
    }

    private static void updateCoords(BComplex newInstance, int multiplier) {
        // update the coordinates of the new instance
        BValue value= newInstance.get("wsAnnotation");
        // Components without a BWsAnnotation keep their position.
        if (value instanceof BWsAnnotation)
        {
            BWsAnnotation annotation= value.as(BWsAnnotation.class);
            int newP= annotation.p + (multiplier * ADD_MORE_COORD_SPACING), newQ= annotation.q + (multiplier * ADD_MORE_COORD_SPACING);
            newInstance.set("wsAnnotation", BWsAnnotation.make(newP, newQ, annotation.wixelWidth, annotation.wixelHeight));
        }
    }
}
