/*
 * Holds the suspended state of CdnDomainResolver.fetchDomainList: the value it resumes with and a
 * flags word.
 */
package app.cdn;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchDomainListContinuation extends ContinuationImpl {
    public Object result;
    public int stateFlags;
    public final CdnDomainResolver owner;

    public FetchDomainListContinuation(CdnDomainResolver owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    /**
     * Stores the value, sets the top bit of stateFlags, then re-enters fetchDomainList with this
     * object and a null argument.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.fetchDomainList(null, this);
    }
}
