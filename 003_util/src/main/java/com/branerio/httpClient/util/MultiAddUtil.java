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

public final class MultiAddUtil {
    private static final int ADD_MORE_COORD_SPACING = 4;

    private MultiAddUtil() {}

    public static void addMulti(BComponent sourceComponent, BMultiAddOptions options) {
        options.validateOutput();
        JSONObject toCreateJson = new JSONObject(options.getToCreate());
        boolean includeParent = options.getIncludeParent();

        // With includeParent, the copies go beside the source's parent. This needs a grandparent,
        // or getParent returns null and this line throws.
        BComponent componentToAddto = includeParent
                ? sourceComponent.getParent().getParent().asComponent()
                : sourceComponent.getParent().asComponent();

        AtomicInteger index = new AtomicInteger();
        Iterator<?> jsonKeys = toCreateJson.keys();
        // The copies are made on a separate, unpooled thread, so the caller returns before any
        // copy exists. A failure on one key is logged and the loop moves on to the next key.
        new Thread(() -> {
            while (jsonKeys.hasNext()) {
                try {
                    String newName = (String) jsonKeys.next();

                    JSONObject propertiesToPopulate = toCreateJson.getJSONObject(newName);

                    BComplex newInstance = addNewInstance(newName, componentToAddto, sourceComponent, options, propertiesToPopulate);
                    // The index starts at 1, so even the first copy is moved off the source
                    // position. With includeParent, the wrapping parent copy is the one moved.
                    updateCoords(includeParent ? newInstance.getParent() : newInstance, index.incrementAndGet());
                } catch (Exception e) {
                    PrefixLogUtil.logWithPrefix(HttpClientUtils.MAIN_LOGGER, Level.SEVERE, "Failed to add copy", e, sourceComponent);
                }
            }
        },"addMoreThread").start();
    }

    private static BComplex addNewInstance(
            String name,
            BComponent componentToAddto,
            BComponent sourceComponent,
            BMultiAddOptions options,
            JSONObject propertiesToPopulate) throws IOException {
        // Runs the copy as privileged so the caller's permissions do not limit it.
        final BComplex newInstance = AccessController.<BComplex>doPrivileged(
                (PrivilegedAction<BComplex>) () -> sourceComponent.newCopy().asComplex());

        Iterator<?> properties = propertiesToPopulate.keys();
        while (properties.hasNext()) {
            String propertyPath = (String) properties.next();
            setValueAtDottedPath(newInstance, propertyPath, propertiesToPopulate.getString(propertyPath));
        }

        // disable
        disable(newInstance);

        if (options.getIncludeParent()) {
            final BComponent parentCopy = sourceComponent.getParent().asComponent().newCopy().asComponent();
            // Puts the filled-in copy into the parent copy's slot with the source's own name,
            // replacing that slot's plain copy.
            parentCopy.set(sourceComponent.getPropertyInParent(), newInstance);
            componentToAddto.add(name, parentCopy);
        } else {
            componentToAddto.add(name, newInstance);
        }

        return newInstance;
    }

    /**
     * Each dot goes down one complex level, for example "a.b.c" reads c from child b of child a. A
     * missing segment causes a null dereference.
     */
    public static BSimple getSimpleAtDottedPath(BComplex complex, String propPath) {
        while (propPath.contains(".")) {
            final int firstDot = propPath.indexOf('.');
            final String childName = propPath.substring(0, firstDot);
            propPath = propPath.substring(firstDot + 1);
            complex = complex.get(childName).asComplex().loadSlots();
        }
        complex.loadSlots();
        return complex.get(propPath).asSimple();
    }

    private static void setValueAtDottedPath(BComplex complex, String propPath, String encodedValue) throws IOException {
        if (propPath.contains(".")) {
            final int firstDot = propPath.indexOf('.');
            final String childName = propPath.substring(0, firstDot);
            setValueAtDottedPath(complex.get(childName).asComplex(), propPath.substring(firstDot + 1), encodedValue);
        } else {
            final Property property = complex.getProperty(propPath);
            // A fresh instance of the property's type is used only as a decoder; its own value is
            // thrown away.
            final BObject obj = property.getType().getInstance();
            if (obj.isSimple()) {
                complex.set(propPath, obj.asSimple().decodeFromString(encodedValue).asSimple());
            } else {
                throw new CannotValidateException("Only Simple types supported by addMore");
            }
        }
    }

    private static void disable(BComplex newInstance) {
        if (newInstance.get("enabled") != null) {
            newInstance.set("enabled", BBoolean.FALSE);
        }
    }

    /**
     * Updates the co-ordinates of a wire sheet element based on the occurrence number.
     *
     * @param newInstance The component for which co-ordinates need to be updated.
     * @param multiplier  The occurrence number used for the update.
     */
    private static void updateCoords(BComplex newInstance, int multiplier) {
        BValue value = newInstance.get("wsAnnotation");
        if (value instanceof BWsAnnotation) {
            BWsAnnotation annotation = (BWsAnnotation) value.as(BWsAnnotation.class);
            // With spacing 4, the third copy moves from (10, 20) to (22, 32). Width and height
            // stay the same.
            int newP = annotation.p + multiplier * ADD_MORE_COORD_SPACING;
            int newQ = annotation.q + multiplier * ADD_MORE_COORD_SPACING;
            newInstance.set("wsAnnotation", BWsAnnotation.make(newP, newQ, annotation.wixelWidth, annotation.wixelHeight));
        }
    }
}
