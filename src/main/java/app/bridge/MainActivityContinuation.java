/*
 * Holds the suspended state of MainActivity.loadDomain for Kotlin coroutines, keeping the locals
 * that must survive a suspension and the value delivered on resume.
 */
package app.bridge;

import com.webshell.app.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class MainActivityContinuation extends ContinuationImpl {
    public MainActivity activity;
    public String key;
    public Object result;
    public int stateFlags;
    public final MainActivity owner;

    public MainActivityContinuation(MainActivity owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks this as a resumption, so loadDomain continues from its saved
        // state and does not start over.
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.loadDomain(null, this);
    }
}
