/*
 * Holds the suspended state of CdnDomainResolver.resolveDomain: fields for a resolver, a host list
 * and a host, next to the resumed value and a flags word.
 */
package app.cdn;

import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResolveDomainContinuation extends ContinuationImpl {
    public CdnDomainResolver resolver;
    public List hosts;
    public String host;
    public Object result;
    public int stateFlags;
    public final CdnDomainResolver owner;

    public ResolveDomainContinuation(CdnDomainResolver owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Stores the value, sets the top bit of stateFlags, then re-enters resolveDomain with this
     * object as its only argument.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.resolveDomain(this);
    }
}
