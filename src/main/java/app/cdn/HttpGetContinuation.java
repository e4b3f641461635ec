/*
 * Holds the suspended state of CdnDomainResolver.httpGet: fields for a resolver, a url and
 * readBody, next to the resumed value and a flags word.
 */
package app.cdn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HttpGetContinuation extends ContinuationImpl {
    public CdnDomainResolver resolver;
    public String url;
    public boolean readBody;
    public Object result;
    public int stateFlags;
    public final CdnDomainResolver owner;

    public HttpGetContinuation(CdnDomainResolver owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Stores the value, sets the top bit of stateFlags, then re-enters httpGet with this object,
     * passing null, null and false.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.httpGet(null, null, false, this);
    }
}
