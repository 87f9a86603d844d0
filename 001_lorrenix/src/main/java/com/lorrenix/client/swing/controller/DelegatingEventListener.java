/*
 * Forwards listener calls to a delegate that can be set later, returning null codes and "<no
 * delegate>" while none is set.
 */
package com.lorrenix.client.swing.controller;

import com.lorrenix.client.swing.LorreNix;

import java.util.Set;

public class DelegatingEventListener implements TGTEventListener
{
    private TGTEventListener delegate;

    public DelegatingEventListener()
    {
    }

    public void setDelegate(TGTEventListener delegate)
    {
        this.delegate = delegate;
        // The wrapper registers itself on each setDelegate call, not in the constructor, so it
        // receives nothing until a delegate is first set.
        LorreNix.getUIService().addListener(this);
    }

    @Override
    public Set<Integer> getSupportedEventCodes()
    {
        if (delegate != null)
        {
            return delegate.getSupportedEventCodes();
        }
        return null;
    }

    @Override
    public void handleEvent(int eventCode, Object eventPayload)
    {
        if (delegate != null)
        {
            delegate.handleEvent(eventCode, eventPayload);
        }
    }

    @Override
    public String getName()
    {
        if (delegate != null)
        {
            return delegate.getName();
        }
        return "<no delegate>";
    }
}
