package com.branerio.httpClient.util;

import java.util.Objects;
import java.util.logging.Level;

import javax.baja.sys.BComplex;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Type;

/**
 * Utility for checking legal parents for a given instance. Uses a lexicon key, so has to be module-installed.
 */
public final class ParentLegal {
    private ParentLegal() {} // static utility

    /** if true, only log warnings not exceptions */
    public static boolean disableChecks= false;

    /**
     * Is the given parent of a valid type for the given child instance? If not, throw an appropriate exception
     * @param child child instance whose proposed parent we're verifying
     * @param proposedParent instance in which 'child' is being placed
     * @param expected an expected type for 'parent'. At least one type is required
     * @return true if parent of a valid type for the given child instance (else throws an exception)
     * @throws IllegalParentException if parent if not a valid parent for 'child'
     */
    public static boolean is(BComplex child, BComplex proposedParent, Type... expected) {
        // A zero-length expected array passes this check but then always fails the type test.
        Objects.requireNonNull(child);
        Objects.requireNonNull(proposedParent);
        Objects.requireNonNull(expected);

        boolean valid=false;
        for (Type t: expected) {
            // Null entries in expected are skipped when matching, but they still appear in the
            // error message.
            if (t!= null && proposedParent.getType().is(t)) {
                valid=true;
                break;
            }
        }

        if (valid)
            return true;

        // The types are joined with ", " for the lexicon message, e.g. "A, B".
        StringBuilder expectedParentList= new StringBuilder();
        for (int i=0; i<expected.length; i++) {
            expectedParentList.append(expected[i]);
            if (i < expected.length-1)
                expectedParentList.append(", ");
        }
        Object[] expectedParentLexiconMsgArgs= { child.getType().getTypeName(), expectedParentList, proposedParent.getType().getTypeName() };
        // The message is looked up under LEX_KEY in the child type's module lexicon.
        IllegalParentException pe= new IllegalParentException(child.getType().getModule().getModuleName(), LEX_KEY, expectedParentLexiconMsgArgs);

        // When checks are disabled the exception is still built, and is logged with its stack
        // instead of being thrown.
        if (disableChecks) {
            Log.logStack(Level.WARNING, Log.MAIN_LOGGER, "Dev Only: ParentLegal Disabled ",pe, child);
            return true;
        }
        else throw pe;
    }

    private static final String LEX_KEY= "mustBeParentedBy";
}
