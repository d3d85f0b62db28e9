package com.branerio.httpClient.datatypes;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Minor override to the default http tuning policy.
 * Hides the write timing properties and adds a write-on-start randomization, limited to at most 5 minutes.
 *
 */
@NiagaraType
@NiagaraProperties({
        // The four inherited write timing properties are overridden only to hide them.
        // writeOnStartRandomization is limited by its facets to between BRelTime.DEFAULT and
        // 300000 ms, which is 5 minutes.
        @NiagaraProperty(name = "minWriteTime", type = "BRelTime", defaultValue = "BRelTime.DEFAULT", override = true, flags = Flags.HIDDEN),
        @NiagaraProperty(name = "maxWriteTime", type = "BRelTime", defaultValue = "BRelTime.DEFAULT", override = true, flags = Flags.HIDDEN),
        @NiagaraProperty(name = "writeOnUp", type = "boolean", defaultValue = "false", override = true, flags = Flags.HIDDEN),
        @NiagaraProperty(name = "staleTime", type = "BRelTime", defaultValue = "BRelTime.DEFAULT", override = true, flags = Flags.HIDDEN),
        @NiagaraProperty(name = "writeOnStartRandomization", type = "BRelTime", defaultValue = "BRelTime.DEFAULT", facets = {@Facet(name = "BFacets.MIN", value = "BRelTime.DEFAULT"),
                @Facet(name = "BFacets.MAX", value = "BRelTime.make(300000)")})
})
public class BHttpStandaloneTuningPolicy extends BHttpTuningPolicy
{
    // These slots must match the override entries in the annotation above, with the same hidden
    // flag and defaults.
    public static final Property minWriteTime = newProperty(Flags.HIDDEN, BRelTime.DEFAULT, null);
    public static final Property maxWriteTime = newProperty(Flags.HIDDEN, BRelTime.DEFAULT, null);
    public static final Property writeOnUp = newProperty(Flags.HIDDEN, false, null);
    public static final Property staleTime = newProperty(Flags.HIDDEN, BRelTime.DEFAULT, null);
    
    /**
     * Slot for the {@code writeOnStartRandomization} property.
     * Randomization window for writes on start, between zero and five minutes.
     * @see #setWriteOnStartRandomization
     * @see #getWriteOnStartRandomization
     */
    public static final Property writeOnStartRandomization = newProperty(0, BRelTime.DEFAULT, BFacets.make(BFacets.make(BFacets.MIN, BRelTime.DEFAULT), BFacets.make(BFacets.MAX, BRelTime.make(300_000))));

    //region properties
    /**
     * Get the {@code writeOnStartRandomization} property.
     * @see #writeOnStartRandomization
     */
    public BRelTime getWriteOnStartRandomization() { return (BRelTime)get(writeOnStartRandomization); }

    /**
     * Set the {@code writeOnStartRandomization} property.
     * @see #writeOnStartRandomization
     */
    public void setWriteOnStartRandomization(BRelTime v) { set(writeOnStartRandomization, v, null); }
    //endregion properties

    //region type
    
    @Override
    public Type getType() { return TYPE; }
    // TYPE must stay after the property slots so they are registered when the type loads.
    public static final Type TYPE = Sys.loadType(BHttpStandaloneTuningPolicy.class);
    
}
