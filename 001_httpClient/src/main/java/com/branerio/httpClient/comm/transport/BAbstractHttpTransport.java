package com.branerio.httpClient.comm.transport;

import com.branerio.httpClient.comm.client.BIHttpCommClient;
import com.branerio.httpClient.comm.client.HttpCommResponse;
import com.branerio.httpClient.datatypes.auth.BAbstractHttpAuth;
import com.branerio.httpClient.datatypes.exception.HttpCommException;
import com.branerio.httpClient.util.Log;
import com.branerio.httpClient.util.ParentLegal;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base for HTTP transport implementations. The transport does not know about the value slots or
 * properties of the client; it operates on the {@link BIHttpCommClient} interface.
 * <br>
 * Implementations of the abstract base are tightly tied to a specific {@link HttpRequestInstance}
 * implementation.
 */
@NiagaraType
public abstract class BAbstractHttpTransport<T extends HttpRequestInstance> extends BComponent
{
    /**
     * Returns a request bound to the given client; send rejects it if it is later paired with any
     * other client.
     */
    public abstract T createNewRequest(BIHttpCommClient client);

    /**
     * Checks that this transport and the client are both running components, and that the request
     * was created for this same client, before handing off to the implementation.
     */
    public final HttpCommResponse send(BIHttpCommClient client, T request, BAbstractHttpAuth authenticator) throws HttpCommException
    {
        BObject clientObj = client.asObject();
        if (!isRunning() || !clientObj.isComponent() || !clientObj.asComponent().isRunning())
        {
            throw new HttpCommException("send invoked on non mounted transport");
        }
        // A request holds the client it was built for, so sending it through another client would
        // use that client's address, headers and policy.
        if (!client.equals(request.getClient()))
        {
            throw new HttpCommException("request/client mismatch");
        }
        return this.sendInternal(client, request, authenticator);
    }

    protected abstract HttpCommResponse sendInternal(BIHttpCommClient client, T request, BAbstractHttpAuth authenticator) throws HttpCommException;

    @Override
    public Type getType()
    {
        return TYPE;
    }

    public final static Type TYPE = Sys.loadType(BAbstractHttpTransport.class);

    public boolean isParentLegal(BComponent parent)
    {
        // Only legal under a component implementing BIHttpCommClient.
        return ParentLegal.is(this, parent, BIHttpCommClient.TYPE);
    }

    public static final Logger TRANSPORT_LOG = Log.child("transport");
}
