/*
 * Dagger binding for StreamFactory. The constructor takes no parameters and the class has no
 * injected fields, so get constructs it directly without linking other bindings.
 */
package com.adobe.dpspubs.inspire.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link StreamFactory}
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory>
    implements Provider<StreamFactory>
{
    public StreamFactory$$InjectAdapter()
    {
        super("com.adobe.dpspubs.inspire.utils.factories.StreamFactory",
                "members/com.adobe.dpspubs.inspire.utils.factories.StreamFactory", true, StreamFactory.class);
    }

    @Override public StreamFactory get()
    {
        StreamFactory result = new StreamFactory();

        return result;
    }
}
