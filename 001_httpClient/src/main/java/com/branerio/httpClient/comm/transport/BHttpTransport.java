/*
 * Holds one concrete transport in its comm slot and keeps it matching the type named by
 * transportType. When the component starts, or while running either slot changes, checkTransport
 * compares the two. If they differ, it replaces comm with a fresh instance of the selected type.
 */
package com.branerio.httpClient.comm.transport;

import com.tridium.ndriver.util.SfUtil;
import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.transport.okHttp.BOkHttpTransport;
import com.branerio.httpClient.util.ParentLegal;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Wraps a concrete transport, whose type is selected by {@code transportType}.
 */
@NiagaraType
@NiagaraProperties({
        // The target-type facet limits transportType to subtypes of
        // httpClient:AbstractHttpTransport. Its default matches the default comm instance, so a
        // new component needs no swap when it starts.
        @NiagaraProperty(
                name = "transportType",
                type = "BTypeSpec",
                defaultValue = "BTypeSpec.make(\"httpClient:OkHttpTransport\")",
                facets =
                {
                        @Facet(name = "BFacets.TARGET_TYPE", value = "BString.make(\"httpClient:AbstractHttpTransport\")"),
                        @Facet("SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)")
                }
        ),
        @NiagaraProperty(
                name = "comm",
                type = "BAbstractHttpTransport",
                defaultValue = "new BOkHttpTransport()"
        )}
)
public class BHttpTransport extends BComponent
{
    public BTypeSpec getTransportType(){ return (BTypeSpec)get(transportType); }
    public void setTransportType(BTypeSpec v) { set(transportType, v, null); }
    /** Slot for the {@code transportType} property. */
    public static final Property transportType = newProperty(0, BTypeSpec.make("httpClient:OkHttpTransport"), BFacets.make(BFacets.make(BFacets.TARGET_TYPE, BString.make("httpClient:AbstractHttpTransport")), SfUtil.incl(SfUtil.MGR_EDIT_UNSEEN)));

    public BAbstractHttpTransport getComm(){ return (BAbstractHttpTransport)get(comm); }
    public void setComm(BAbstractHttpTransport v) { set(comm, v, null); }
    /** Slot for the {@code comm} property. */
    public static final Property comm = newProperty(0, new BOkHttpTransport(), null);

    //Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHttpTransport.class);

    @Override
    public void started()
    {
        // Changes made while the component is not running are left alone; started() brings the two
        // slots into line once it runs.
        if (!this.isRunning())
        {
            return;
        }
        this.checkTransport();
    }

    @Override
    public void changed(Property property, Context context)
    {
        if (!this.isRunning())
        {
            return;
        }
        // Changes to any other slot have no effect on which transport is used.
        if (property.equals(transportType) || property.equals(comm))
        {
            this.checkTransport();
        }
    }

    public void checkTransport()
    {
        // setComm below fires changed(comm) again; by then this equality holds, so the second pass
        // returns here and the swap does not repeat.
        if (this.getTransportType().getResolvedType().equals(this.getComm().getType()))
        {
            return;
        }
        // For example, selecting BUrlConnectionHttpTransport's type while comm holds a
        // BOkHttpTransport puts a new BUrlConnectionHttpTransport into comm, and the old instance
        // and its settings are dropped.
        this.setComm((BAbstractHttpTransport) this.getTransportType().getInstance());
    }

    public boolean isParentLegal(BComponent parent)
    {
        return ParentLegal.is(this, parent, BIHttpCommClient.TYPE);
    }

    @Override
    public BIcon getIcon()
    {
        return BIcon.std("planet.png");
    }
}
