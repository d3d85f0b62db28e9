package com.branerio.httpClient.util;

import java.util.Objects;

import javax.baja.sys.BComplex;
import javax.baja.sys.IllegalParentException;
import javax.baja.sys.Type;

public final class ParentLegal {
    private static final String MUST_BE_PARENTED_BY_LEX_KEY = "mustBeParentedBy";

    private ParentLegal() {}

    /**
     * Returns true or throws, never false. Null entries in expected are skipped, so a list of all
     * nulls always throws.
     */
    public static boolean is(final BComplex child, final BComplex parent, Type... expected) {
        Objects.requireNonNull(child);
        Objects.requireNonNull(parent);
        Objects.requireNonNull(expected);

        boolean valid = false;
        for (Type t : expected) {
            if (t != null && parent.getType().is(t)) {
                valid = true;
                break;
            }
        }

        if (!valid) {
            Object[] lexiconArguments = new Object[]{
                    child.getType().getTypeName(),
                    buildCommaSeparatedListOfTypes(expected),
                    parent.getType().getTypeName()
            };
            // The message is looked up under the mustBeParentedBy key in the child's module
            // lexicon.
            throw new IllegalParentException(
                    child.getType().getModule().getModuleName(),
                    MUST_BE_PARENTED_BY_LEX_KEY,
                    lexiconArguments
            );
        }

        return true;
    }

    private static String buildCommaSeparatedListOfTypes(Type[] types) {
        StringBuilder expectedParentList = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            // A null entry prints as "null" in the list.
            expectedParentList.append(types[i]);
            if (i < types.length - 1) {
                expectedParentList.append(", ");
            }
        }
        return expectedParentList.toString();
    }

}
