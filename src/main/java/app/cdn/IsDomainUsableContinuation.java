/*
 * Holds the suspended state of CdnDomainResolver.isDomainUsable: the value it resumes with and a
 * flags word.
 */
package app.cdn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class IsDomainUsableContinuation extends ContinuationImpl {
    public Object result;
    public int stateFlags;
    public final CdnDomainResolver owner;

    public IsDomainUsableContinuation(CdnDomainResolver owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Stores the value, sets the top bit of stateFlags, then re-enters isDomainUsable with this
     * object and a null argument.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.isDomainUsable(null, this);
    }
}
