/*
 * Runnable that calls prepare on the target's owner and then target.invoke(first, 1). The owner
 * must be a ConditionHost, or run throws ClassCastException.
 */
package com.soldevo.locale;

final class DeferredInvoker implements Runnable
{
    private PlugInHost target;
    private int first;
    private int second;

    DeferredInvoker(PlugInHost target, int first)
    {
        this.target = target;
        this.first = first;
        this.second = 1;
    }

    @Override
    public final void run()
    {
        PlugInHost targetObj = this.target;
        ((ConditionHost) target.owner).prepare();
        targetObj.invoke(first, second);
    }
}
